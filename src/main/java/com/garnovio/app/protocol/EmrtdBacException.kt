package com.garnovio.app.protocol

/** BAC 协商失败。见 [EmrtdException]。 */
internal class EmrtdBacException(message: String) : EmrtdException(message)
