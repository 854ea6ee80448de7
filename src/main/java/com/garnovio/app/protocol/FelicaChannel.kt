/*
 * Runs FeliCa request-system-code, request-service and read-without-encryption exchanges with a
 * card, checks each response and turns it into plain values. Each public method first takes the
 * IDm from the transport, builds the frame with FelicaFrames and sends it through transmit.
 * transmit times the exchange, strips a leading length byte and adds an entry to the log list when
 * one was given. Failures return an empty list, false or null and leave a message in lastError.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.ApduLogEntry

/**
 * Sends FeliCa commands through a [FelicaTransport] and records each exchange
 * in the optional log.
 */
class FelicaChannel(
    private val transport: FelicaTransport,
    private val logs: MutableList<ApduLogEntry>? = null,
) {
    /**
     * Set on every failure path, including transport exceptions; a later successful call does not
     * clear it.
     */
    var lastError: String? = null
        private set

    fun readSystemCodes(): List<Int> {
        val idm = transport.idm()
        if (idm.size != 8) {
            lastError = "FeliCa IDm 长度异常"
            return emptyList()
        }
        val response = transmit(FelicaFrames.requestSystemCodes(idm), "FeliCa Request System Code") ?: return emptyList()
        if (response.isEmpty() || response[0].toInt() and 0xFF != FelicaFrames.RSP_REQUEST_SYSTEM_CODE) {
            lastError = "Request System Code 响应异常"
            return emptyList()
        }
        if (response.size < 10) {
            lastError = "Request System Code 响应过短"
            return emptyList()
        }
        // After the length byte is stripped, byte 0 is the response code, bytes 1..8 the IDm and
        // byte 9 the code count, and each system code follows as two bytes, high byte first. The
        // count is capped by the bytes present: count 3 in a 14-byte response yields (14 - 10) / 2
        // = 2 codes.
        val count = response[9].toInt() and 0xFF
        return (0 until minOf(count, (response.size - 10) / 2)).map { index ->
            ((response[10 + index * 2].toInt() and 0xFF) shl 8) or (response[11 + index * 2].toInt() and 0xFF)
        }
    }

    fun requestService(serviceCode: Int): Boolean {
        val idm = transport.idm()
        if (idm.size != 8) {
            lastError = "FeliCa IDm 长度异常"
            return false
        }
        val response = transmit(
            FelicaFrames.requestService(idm, serviceCode),
            "FeliCa Request Service %04X".format(serviceCode),
        ) ?: return false
        if (response.isEmpty() || response[0].toInt() and 0xFF != FelicaFrames.RSP_REQUEST_SERVICE) {
            lastError = "Request Service 响应异常"
            return false
        }
        // Byte 9 is the node count and bytes 10..11 the key version, low byte first; a short
        // response or key version FFFF means the card has no such service.
        val keyVersion = if (response.size < 12) 0xFFFF else (response[10].toInt() and 0xFF) or ((response[11].toInt() and 0xFF) shl 8)
        if (keyVersion == 0xFFFF) {
            lastError = "Request Service 状态 %04X".format(keyVersion)
            return false
        }
        return true
    }

    fun readBlock(serviceCode: Int, block: Int): ByteArray? =
        readBlocks(serviceCode, intArrayOf(block))?.firstOrNull()

    fun readBlocks(serviceCode: Int, blocks: IntArray): List<ByteArray>? {
        val idm = transport.idm()
        if (idm.size != 8) {
            lastError = "FeliCa IDm 长度异常"
            return null
        }
        val response = transmit(
            FelicaFrames.readWithoutEncryption(idm, serviceCode, blocks),
            "FeliCa Read Without Encryption ${serviceCode.toString(16).uppercase()} #${blocks.first()}" +
                if (blocks.size > 1) " x${blocks.size}" else "",
        ) ?: return null
        if (response.isEmpty() || response[0].toInt() and 0xFF != FelicaFrames.RSP_READ_WITHOUT_ENCRYPTION) {
            lastError = "读块响应异常"
            return null
        }
        val status = FelicaFrames.status(response)
        if (status != 0) {
            lastError = "读块状态 %04X".format(status)
            return null
        }
        if (response.size < 12) {
            lastError = "读块响应过短"
            return null
        }
        // Bytes 9..10 are the status flags checked above, byte 11 is the block count, and each
        // 16-byte block starts at byte 12. With count 2 the response needs at least 44 bytes, and
        // block 1 is bytes 28..43.
        val count = response[11].toInt() and 0xFF
        if (count < 1 || response.size < 12 + count * 16) {
            lastError = "读块数量异常"
            return null
        }
        return (0 until count).map { index ->
            response.copyOfRange(12 + index * 16, 28 + index * 16)
        }
    }

    private fun transmit(command: ByteArray, note: String): ByteArray? {
        val started = System.nanoTime()
        // Any exception from the transport is caught here, logged with the time spent so far and
        // turned into a null result instead of propagating.
        val raw = runCatching { transport.transceive(command) }.getOrElse { error ->
            lastError = error.message ?: error.javaClass.simpleName
            logs?.add(
                ApduLogEntry(
                    command = Hex.string(command),
                    response = "通信中断: $lastError",
                    note = note,
                    elapsedMs = (System.nanoTime() - started) / 1_000_000,
                ),
            )
            return null
        }
        // The log records the response after the length byte is removed, not the raw bytes.
        val response = FelicaFrames.stripLength(raw)
        logs?.add(
            ApduLogEntry(
                command = Hex.string(command),
                response = Hex.string(response),
                note = note,
                elapsedMs = (System.nanoTime() - started) / 1_000_000,
            ),
        )
        return response
    }
}
