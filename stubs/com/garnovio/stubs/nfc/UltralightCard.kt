package com.garnovio.stubs.nfc

import android.nfc.tech.TagTechnology
import java.io.IOException

/**
 * Stands in for a MIFARE Ultralight / NTAG chip: a 7-byte UID, its GET_VERSION answer (60) and its
 * 4-byte pages, read four at a time by READ (30), rolling over to page 0 past the last page as the
 * datasheets describe. A page beyond the memory gets a NAK.
 */
class UltralightCard(
    override val uid: ByteArray,
    private val version: ByteArray,
    private val pages: List<ByteArray>,
) : SimulatedCard {
    override val technologies: List<CardTechnology> =
        listOf(StandInTag.nfcA(byteArrayOf(0x44, 0x00), 0x00), StandInTag.mifareUltralight())

    override fun transceive(technology: Int, command: ByteArray): ByteArray {
        if (technology != TagTechnology.MIFARE_ULTRALIGHT && technology != TagTechnology.NFC_A) throw nak()
        return when (command.firstOrNull()?.toInt()?.and(0xFF)) {
            GET_VERSION -> if (command.size == 1) version.copyOf() else throw nak()
            READ -> {
                val start = command.getOrNull(1)?.toInt()?.and(0xFF) ?: throw nak()
                if (command.size != 2 || start !in pages.indices) throw nak()
                (0 until 4).fold(ByteArray(0)) { acc, index -> acc + pages[(start + index) % pages.size] }
            }
            else -> throw nak()
        }
    }

    // The chip's 4-bit NAK; Android's NFC service reports it as a failed transceive.
    private fun nak() = IOException("NAK")

    private companion object {
        const val GET_VERSION = 0x60
        const val READ = 0x30
    }
}
