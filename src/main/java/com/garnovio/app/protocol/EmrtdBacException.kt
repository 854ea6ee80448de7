package com.garnovio.app.protocol

/** BAC 协商失败。见 [EmrtdException]。 */
private class EmrtdBacException(message: String) : EmrtdException(message)
