/*
 * One TLV element, constructed when it has children or its tag has bit 0x20 set.
 */
package com.garnovio.app.protocol

data class TlvNode(
    val tag: Int,
    val value: ByteArray,
    val children: List<TlvNode> = emptyList(),
    val raw: ByteArray = ByteArray(0)
) {
    val isConstructed: Boolean
        get() = children.isNotEmpty() || tag and 0x20 != 0
}
