/*
 * Holds a response body and its status word; ok is true only for 9000.
 */
package com.garnovio.app.protocol

data class ApduResponse(val data: ByteArray, val sw: Int) {
    val ok: Boolean get() = sw == 0x9000
    val status: String get() = "%04X".format(sw)
    val dataHex: String get() = Hex.string(data)
}
