/*
 * Builds FeliCa command frames as byte arrays and reads fields out of responses, with no I/O of
 * its own. Each builder passes its command code and body to frame, which prefixes the total
 * length. The builders that take an IDm reject any IDm that is not 8 bytes.
 */
package com.garnovio.app.protocol

/** Pure FeliCa frame builders; each frame starts with its own length byte. */
object FelicaFrames {
    const val CMD_POLLING = 0x00
    const val CMD_REQUEST_SYSTEM_CODE = 0x0C
    const val RSP_REQUEST_SYSTEM_CODE = 0x0D
    const val CMD_REQUEST_SERVICE = 0x02
    const val RSP_REQUEST_SERVICE = 0x03
    const val CMD_READ_WITHOUT_ENCRYPTION = 0x06
    const val RSP_READ_WITHOUT_ENCRYPTION = 0x07

    fun polling(systemCode: Int): ByteArray =
        frame(CMD_POLLING, byteArrayOf(systemCode.highByte(), systemCode.lowByte(), 0x01, 0x00))

    fun requestSystemCodes(idm: ByteArray): ByteArray {
        require(idm.size == 8) { "FeliCa IDm 必须是 8 字节" }
        return frame(CMD_REQUEST_SYSTEM_CODE, idm)
    }

    fun requestService(idm: ByteArray, serviceCode: Int): ByteArray {
        require(idm.size == 8) { "FeliCa IDm 必须是 8 字节" }
        // Service codes go low byte first, while polling puts the system code high byte first.
        val body = idm + byteArrayOf(0x01, serviceCode.lowByte(), serviceCode.highByte())
        return frame(CMD_REQUEST_SERVICE, body)
    }

    fun readWithoutEncryption(idm: ByteArray, serviceCode: Int, block: Int): ByteArray =
        readWithoutEncryption(idm, serviceCode, intArrayOf(block))

    fun readWithoutEncryption(idm: ByteArray, serviceCode: Int, blocks: IntArray): ByteArray {
        require(idm.size == 8) { "FeliCa IDm 必须是 8 字节" }
        require(blocks.isNotEmpty()) { "至少读取一个块" }
        require(blocks.size <= 0xFF) { "块数量过多" }
        require(blocks.all { it in 0..0xFF }) { "块号必须在 0..255" }
        // The body is the 8-byte IDm, a service count of 1, the service code, the block count and
        // then two bytes per block. One block gives a 14-byte body and a 16-byte frame.
        val body = ByteArray(8 + 4 + blocks.size * 2).also { out ->
            idm.copyInto(out)
            out[8] = 0x01
            out[9] = serviceCode.lowByte()
            out[10] = serviceCode.highByte()
            out[11] = blocks.size.toByte()
            blocks.forEachIndexed { index, block ->
                out[12 + index * 2] = 0x80.toByte()
                out[13 + index * 2] = block.toByte()
            }
        }
        return frame(CMD_READ_WITHOUT_ENCRYPTION, body)
    }

    /**
     * Drops byte 0 only when it equals the array length: a 12-byte array starting 0x0C becomes 11
     * bytes. Anything else is returned as is.
     */
    fun stripLength(raw: ByteArray): ByteArray =
        if (raw.size > 1 && raw[0].toInt() and 0xFF == raw.size) raw.copyOfRange(1, raw.size) else raw

    fun status(response: ByteArray): Int {
        // -1 marks a response too short to hold both status bytes, and 0 means both are zero.
        if (response.size < 11) return -1
        return (response[9].toInt() and 0xFF) or ((response[10].toInt() and 0xFF) shl 8)
    }

    private fun frame(command: Int, body: ByteArray): ByteArray {
        val out = ByteArray(body.size + 2)
        // An 8-byte IDm body gives a 10-byte frame whose first byte is 0x0A.
        out[0] = out.size.and(0xFF).toByte()
        out[1] = command.toByte()
        body.copyInto(out, 2)
        return out
    }

    private fun Int.lowByte(): Byte = and(0xFF).toByte()
    private fun Int.highByte(): Byte = shr(8).and(0xFF).toByte()
}
