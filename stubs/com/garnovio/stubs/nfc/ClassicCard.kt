package com.garnovio.stubs.nfc

import android.nfc.tech.TagTechnology
import java.io.IOException

/**
 * Stands in for a MIFARE Classic card: sectors with key A, key B and 16-byte blocks. It answers the
 * frames Android's MifareClassic sends (60/61 block + UID + key to authenticate, 30 to read, A0 with
 * the 16 bytes to write, in one frame or two), acting only inside the sector last authenticated with
 * that sector's key; anything else gets a NAK, which the phone reports as a failed transceive.
 */
class ClassicCard(
    override val uid: ByteArray,
    atqa: ByteArray,
    sak: Int,
    sectors: List<ClassicSector>,
) : SimulatedCard {
    override val technologies: List<CardTechnology> = listOf(StandInTag.nfcA(atqa, sak), StandInTag.mifareClassic())

    private val sectors = sectors.map { sector -> sector.copy(blocks = sector.blocks.map { it.copyOf() }) }

    /** The sector the last successful authentication opened; null after power-up or a failed one. */
    private var opened: Int? = null

    /** The block an A0 frame without data armed for the next 16-byte frame. */
    private var pendingWrite: Int? = null

    override fun reset() {
        opened = null
        pendingWrite = null
    }

    override fun transceive(technology: Int, command: ByteArray): ByteArray {
        if (technology != TagTechnology.MIFARE_CLASSIC && technology != TagTechnology.NFC_A) throw nak()
        pendingWrite?.let { block ->
            pendingWrite = null
            if (command.size != BLOCK_SIZE) throw nak()
            return write(block, command)
        }
        if (command.size < 2) throw nak()
        val block = command[1].toInt() and 0xFF
        return when (command[0].toInt() and 0xFF) {
            AUTH_A, AUTH_B -> authenticate(block, command)
            READ -> sectorBlock(block)?.let { (sector, offset) ->
                val data = sectors[sector].blocks[offset]
                // Key A never reads back; key B does under the transport access conditions.
                if (offset == sectors[sector].blocks.lastIndex) {
                    ByteArray(6) + data.copyOfRange(6, BLOCK_SIZE)
                } else {
                    data.copyOf()
                }
            } ?: throw nak()
            WRITE -> when (command.size) {
                2 -> {
                    sectorBlock(block) ?: throw nak()
                    pendingWrite = block
                    byteArrayOf(ACK)
                }
                2 + BLOCK_SIZE -> write(block, command.copyOfRange(2, command.size))
                else -> throw nak()
            }
            else -> throw nak()
        }
    }

    private fun authenticate(block: Int, command: ByteArray): ByteArray {
        opened = null
        val sector = sectorOf(block) ?: throw nak()
        // Android sends the last four UID bytes after the block number, then the six key bytes.
        if (command.size != 12 || !command.copyOfRange(2, 6).contentEquals(uid.copyOfRange(uid.size - 4, uid.size))) {
            throw nak()
        }
        val key = if (command[0].toInt() and 0xFF == AUTH_A) sectors[sector].keyA else sectors[sector].keyB
        if (!command.copyOfRange(6, 12).contentEquals(key)) throw nak()
        opened = sector
        return ByteArray(0)
    }

    private fun write(block: Int, data: ByteArray): ByteArray {
        val (sector, offset) = sectorBlock(block) ?: throw nak()
        // The manufacturer block is read-only, and this stand-in keeps its keys: trailers refuse writes.
        if (block == 0 || offset == sectors[sector].blocks.lastIndex) throw nak()
        sectors[sector].blocks[offset].let { data.copyInto(it) }
        return byteArrayOf(ACK)
    }

    /** The sector and offset of [block] when the sector is the one opened, else null. */
    private fun sectorBlock(block: Int): Pair<Int, Int>? {
        val sector = sectorOf(block) ?: return null
        if (sector != opened) return null
        return sector to block - firstBlock(sector)
    }

    private fun sectorOf(block: Int): Int? =
        sectors.indices.firstOrNull { block - firstBlock(it) in sectors[it].blocks.indices }

    // Sectors from 32 on (4K cards) hold 16 blocks instead of 4.
    private fun firstBlock(sector: Int): Int = if (sector < 32) sector * 4 else 128 + (sector - 32) * 16

    private fun nak() = IOException("NAK")

    private companion object {
        const val AUTH_A = 0x60
        const val AUTH_B = 0x61
        const val READ = 0x30
        const val WRITE = 0xA0
        const val ACK: Byte = 0x0A
        const val BLOCK_SIZE = 16
    }
}

/**
 * One sector: its keys and all its blocks, the trailer last (key A, access bits and GPB, key B).
 */
data class ClassicSector(val keyA: ByteArray, val keyB: ByteArray, val blocks: List<ByteArray>) {
    companion object {
        /** A sector of [data] blocks closed by a trailer with the transport access bits FF0780 and [gpb]. */
        fun of(keyA: ByteArray, keyB: ByteArray, data: List<ByteArray>, gpb: Int = 0x69): ClassicSector =
            ClassicSector(keyA, keyB, data + (keyA + byteArrayOf(-1, 0x07, 0x80.toByte(), gpb.toByte()) + keyB))
    }
}
