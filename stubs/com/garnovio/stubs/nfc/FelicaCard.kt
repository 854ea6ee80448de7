package com.garnovio.stubs.nfc

import java.io.IOException

/**
 * Stands in for a FeliCa (JIS X 6319-4) card with one system: its IDm, PMm and system code, and
 * services of 16-byte blocks. It answers Polling, Request Service, Request System Code and Read
 * Without Encryption in the FeliCa frame format (length byte, command code, IDm, parameters), with
 * status flags where a service or block is refused.
 */
class FelicaCard(
    private val idm: ByteArray,
    private val pmm: ByteArray,
    private val systemCode: Int,
    private val services: Map<Int, List<ByteArray>>,
) : SimulatedCard {
    override val uid: ByteArray get() = idm.copyOf()

    override val technologies: List<CardTechnology> = listOf(StandInTag.nfcF(pmm, systemCode))

    override fun transceive(technology: Int, command: ByteArray): ByteArray {
        // NfcF passes the frame with its length byte; a frame whose length byte lies is noise to the card.
        if (command.size < 2 || command[0].toInt() and 0xFF != command.size) throw silent()
        val parameters = command.copyOfRange(2, command.size)
        val answer = when (command[1].toInt() and 0xFF) {
            POLLING -> polling(parameters)
            else -> {
                // Every other command names the card by IDm; a card that is not named stays silent.
                if (parameters.size < 8 || !parameters.copyOf(8).contentEquals(idm)) throw silent()
                val rest = parameters.copyOfRange(8, parameters.size)
                when (command[1].toInt() and 0xFF) {
                    REQUEST_SERVICE -> byteArrayOf(REQUEST_SERVICE_RESPONSE.toByte()) + idm + requestService(rest)
                    REQUEST_SYSTEM_CODE -> byteArrayOf(REQUEST_SYSTEM_CODE_RESPONSE.toByte()) + idm +
                        byteArrayOf(1, (systemCode ushr 8).toByte(), systemCode.toByte())
                    READ_WITHOUT_ENCRYPTION -> byteArrayOf(READ_WITHOUT_ENCRYPTION_RESPONSE.toByte()) + idm + read(rest)
                    else -> throw silent()
                }
            }
        }
        return byteArrayOf((answer.size + 1).toByte()) + answer
    }

    /** Polling: the system code (big-endian, FF as a wildcard byte), a request code and the time slots. */
    private fun polling(parameters: ByteArray): ByteArray {
        if (parameters.size < 4) throw silent()
        val wanted = byteArrayOf((systemCode ushr 8).toByte(), systemCode.toByte())
        val matches = (0..1).all { parameters[it] == 0xFF.toByte() || parameters[it] == wanted[it] }
        if (!matches) throw silent()
        val requestData = when (parameters[2].toInt()) {
            1 -> wanted
            // Communication performance: 212 and 424 kbps, automatic detection.
            2 -> byteArrayOf(0x00, 0x83.toByte())
            else -> ByteArray(0)
        }
        return byteArrayOf(POLLING_RESPONSE.toByte()) + idm + pmm + requestData
    }

    /** Request Service: a key version per node, FFFF for a node the card does not hold. */
    private fun requestService(parameters: ByteArray): ByteArray {
        val count = parameters.firstOrNull()?.toInt()?.and(0xFF) ?: throw silent()
        if (count !in 1..32 || parameters.size < 1 + count * 2) throw silent()
        val versions = (0 until count).flatMap { index ->
            val node = littleEndian(parameters, 1 + index * 2)
            // The system's root area and its services exist; their key version here is 0000.
            if (node == 0 || node in services) listOf<Byte>(0, 0) else listOf<Byte>(-1, -1)
        }
        return byteArrayOf(count.toByte()) + versions.toByteArray()
    }

    /** Read Without Encryption: services (little-endian codes), then two- or three-byte block list elements. */
    private fun read(parameters: ByteArray): ByteArray {
        val serviceCount = parameters.firstOrNull()?.toInt()?.and(0xFF) ?: throw silent()
        if (serviceCount !in 1..MAX_SERVICES || parameters.size < 2 + serviceCount * 2) return flags(0xFF, 0xA1)
        val codes = (0 until serviceCount).map { littleEndian(parameters, 1 + it * 2) }
        // A service that is absent or whose attribute asks for a key (bit 0 clear) cannot be read in the clear.
        if (codes.any { it !in services || it and 1 == 0 }) return flags(0xFF, 0xA6)
        var index = 1 + serviceCount * 2
        val blockCount = parameters[index++].toInt() and 0xFF
        if (blockCount !in 1..MAX_BLOCKS) return flags(0xFF, 0xA2)
        val blocks = ArrayList<ByteArray>()
        for (element in 1..blockCount) {
            if (index >= parameters.size) return flags(element, 0xA2)
            val head = parameters[index].toInt() and 0xFF
            val twoBytes = head and 0x80 != 0
            if (index + (if (twoBytes) 2 else 3) > parameters.size) return flags(element, 0xA2)
            val number = if (twoBytes) parameters[index + 1].toInt() and 0xFF else littleEndian(parameters, index + 1)
            index += if (twoBytes) 2 else 3
            val service = codes.getOrNull(head and 0x0F) ?: return flags(element, 0xA3)
            blocks += services.getValue(service).getOrNull(number) ?: return flags(element, 0xA8)
        }
        return byteArrayOf(0, 0, blockCount.toByte()) + blocks.fold(ByteArray(0)) { acc, block -> acc + block }
    }

    private fun flags(first: Int, second: Int) = byteArrayOf(first.toByte(), second.toByte())

    private fun littleEndian(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    // A FeliCa card answers nothing to a frame it does not take; the phone reports that as a failed transceive.
    private fun silent() = IOException("no answer from the card")

    private companion object {
        const val POLLING = 0x00
        const val POLLING_RESPONSE = 0x01
        const val REQUEST_SERVICE = 0x02
        const val REQUEST_SERVICE_RESPONSE = 0x03
        const val READ_WITHOUT_ENCRYPTION = 0x06
        const val READ_WITHOUT_ENCRYPTION_RESPONSE = 0x07
        const val REQUEST_SYSTEM_CODE = 0x0C
        const val REQUEST_SYSTEM_CODE_RESPONSE = 0x0D
        const val MAX_SERVICES = 16
        const val MAX_BLOCKS = 15
    }
}
