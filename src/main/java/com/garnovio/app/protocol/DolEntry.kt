package com.garnovio.app.protocol

/**
 * DOL(Data Object List) 中的一条：tag、length 与 offset。
 */
data class DolEntry(val tag: Int, val length: Int, val offset: Int)
