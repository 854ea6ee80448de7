package com.garnovio.stubs.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.tech.Ndef
import com.garnovio.stubs.nfc.CardBytes.ascii
import com.garnovio.stubs.nfc.CardBytes.hex
import com.garnovio.stubs.nfc.CardBytes.join
import com.garnovio.stubs.nfc.CardBytes.number
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Sample FeliCa, MIFARE Classic, Ultralight and plain NDEF tags as data, one per reader: each stands
 * in for a real card of its kind (made-up numbers and keys), holding just the services, sectors or
 * pages its reader reads. Every call returns a fresh card.
 */
object SampleTags {
    /** A key the holder of [campus] imports; it opens the card's public sectors 1 and 2. */
    const val CAMPUS_KEY = "5C1E8A2B7D43"

    /** Octopus (system 8008): the purse service 0117 holds HK$123.40 as raw 1734 (offset 500, tenths of a dollar). */
    fun octopus(): SimulatedCard = FelicaCard(
        idm = hex("0127041A3B5C7D9E"),
        pmm = hex("03014B024F4993FF"),
        systemCode = 0x8008,
        services = mapOf(0x0117 to listOf(number(1734, 4) + ByteArray(12))),
    )

    /**
     * A Suica-family card (system 0003, card code 2): attribute block 008B with ¥1234, and history
     * 090F with a ride, a ¥1000 charge and an older ride, the other 17 of its 20 cyclic blocks empty.
     */
    fun suica(): SimulatedCard {
        // Date packed as 7 bits of years since 2000, 4 of month, 5 of day; balance little-endian.
        fun history(console: Int, process: Int, day: Int, stations: String, balance: Int, serial: Int) = join(
            byteArrayOf(console.toByte(), process.toByte(), 0, 0), number(24L shl 9 or (6L shl 5) or day.toLong(), 2),
            hex(stations), littleEndian(balance.toLong(), 2), number(serial.toLong(), 3), hex("00"),
        )
        val rides = listOf(
            history(0x16, 0x01, 3, "01230145", 1234, 3),
            history(0x08, 0x02, 2, "01230000", 1400, 2),
            history(0x16, 0x01, 1, "01450123", 400, 1),
        )
        return FelicaCard(
            idm = hex("0101121234569A78"),
            pmm = hex("100B4B428485D0FF"),
            systemCode = 0x0003,
            services = mapOf(
                0x008B to listOf(join(ByteArray(8), hex("20 0000"), littleEndian(1234, 2), hex("000003"))),
                0x090F to rides + List(17) { ByteArray(16) },
            ),
        )
    }

    /** A KMT card from the global FeliCa catalog (system 90B7) with its card number, balance and history services. */
    fun kmt(): SimulatedCard = FelicaCard(
        idm = hex("0116030012345678"),
        pmm = hex("0120220427674EFF"),
        systemCode = 0x90B7,
        services = mapOf(
            0x300B to listOf(ascii("0032001234567890", 16)),
            0x1017 to listOf(littleEndian(25_000, 4) + ByteArray(12)),
            0x200F to listOf(hex("0124060318301500000061A8000000A1")),
        ),
    )

    /**
     * An EasyCard (MIFARE Classic 1K): sectors 0 and 2–4 open with the default key A; sector 0 holds
     * the EasyCard mark, sector 2 the balance (NT$462 as a value block) and a top-up, sector 3 a metro
     * and a bus fare. Sector 5 and the rest have the issuer's own keys.
     */
    fun easyCard(): SimulatedCard {
        val uid = hex("9A3C51E7")
        // Timestamp little-endian at 1, direction at 5, points at 6, station at 11, device at 12.
        fun record(at: String, direction: Int, points: Int, station: Int, device: Long) = join(
            hex("00"), littleEndian(epochSeconds(at, "Asia/Taipei"), 4), byteArrayOf(direction.toByte()),
            littleEndian(points.toLong(), 2), ByteArray(3), byteArrayOf(station.toByte()), littleEndian(device, 4),
        )
        val blocks = mapOf(
            0 to listOf(manufacturerBlock(uid), hex("0E140001070208030904081000000000"), ByteArray(16)),
            2 to listOf(valueBlock(462, 8), ByteArray(16), record("2024-06-01T08:30:00", 0x00, 500, 0x15, 0x00A1B2C3)),
            3 to listOf(
                ByteArray(16),
                record("2024-06-02T18:05:20", 0x11, 25, 42, 0x0012AB34),
                record("2024-06-03T07:45:10", 0x00, 15, 5, 0x00BEEF01),
            ),
        )
        return classic1k(uid) { sector ->
            val key = if (sector in setOf(0, 2, 3, 4)) DEFAULT_KEY else issuerKey(sector)
            ClassicSector.of(key, issuerKey(sector + 16), blocks[sector] ?: List(3) { ByteArray(16) })
        }
    }

    /**
     * A Go card (Nextfare, global Classic catalog): sector 0 opens with the public MAD key and holds a
     * MAD whose entries carry the Nextfare marks; every other sector has the operator's keys.
     */
    fun goCard(): SimulatedCard {
        val uid = hex("4F219C03")
        // Info byte and AID entries after the CRC: the Nextfare marks 16181A1B1C1D1E1F, then 5A5B20212223.
        val entries = hex("16181A1B1C1D1E1F5A5B2021222300")
        val block2 = ByteArray(16)
        val block1 = byteArrayOf(madCrc(entries + block2).toByte()) + entries
        return classic1k(uid) { sector ->
            if (sector == 0) {
                ClassicSector.of(MAD_KEY, issuerKey(16), listOf(manufacturerBlock(uid), block1, block2), gpb = 0xC1)
            } else {
                ClassicSector.of(issuerKey(sector), issuerKey(sector + 16), List(3) { ByteArray(16) })
            }
        }
    }

    /**
     * A campus card that no catalog knows: [CAMPUS_KEY] opens sectors 1 (student number) and 2 (canteen
     * purse); the rest stay closed.
     */
    fun campus(): SimulatedCard {
        val uid = hex("C27D105B")
        val campusKey = hex(CAMPUS_KEY)
        val blocks = mapOf(
            0 to listOf(manufacturerBlock(uid), ByteArray(16), ByteArray(16)),
            1 to listOf(ascii("S20230158", 16, 0), ascii("2023-09", 16, 0), ByteArray(16)),
            2 to listOf(valueBlock(8650, 8), ByteArray(16), ByteArray(16)),
        )
        return classic1k(uid) { sector ->
            val key = if (sector in 1..2) campusKey else issuerKey(sector)
            ClassicSector.of(key, issuerKey(sector + 16), blocks[sector] ?: List(3) { ByteArray(16) })
        }
    }

    /**
     * A Pisa single-ride ticket on a MIFARE Ultralight EV1 (MF0UL11, 20 pages): page 4 starts with the
     * network id 380100; GET_VERSION gives 00 04 03 01 01 00 0B 03.
     */
    fun pisaTicket(): SimulatedCard {
        val uid = hex("049B3F52A16C80")
        val bcc0 = 0x88 xor (0..2).fold(0) { acc, i -> acc xor (uid[i].toInt() and 0xFF) }
        val bcc1 = (3..6).fold(0) { acc, i -> acc xor (uid[i].toInt() and 0xFF) }
        val pages = listOf(
            uid.copyOfRange(0, 3) + bcc0.toByte(), uid.copyOfRange(3, 7), byteArrayOf(bcc1.toByte(), 0x48, 0, 0),
            hex("00000000"), hex("38010000"), hex("1A2B0301"), hex("00C80000"), hex("5F1E0000"),
        ) + List(8) { ByteArray(4) } +
            // CFG0, CFG1, then PWD and PACK, which read back as zeros.
            listOf(hex("000000FF"), hex("00050000"), ByteArray(4), ByteArray(4))
        return UltralightCard(uid, hex("0004030101000B03"), pages)
    }

    /** A plain ISO 15693 (NfcV) label with one NDEF URI record, https://example.org/tag; no reader knows it. */
    fun ndefLabel(): SimulatedCard = NdefTag(
        uid = hex("5A3C2B1A080104E0"),
        radio = StandInTag.nfcV(responseFlags = 0, dsfid = 0),
        ndefMessage = NdefMessage(
            // URI record: prefix code 04 stands for "https://".
            NdefRecord(
                NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_URI,
                ByteArray(0),
                hex("04") + "example.org/tag".toByteArray(),
            ),
        ),
        ndefType = Ndef.TYPE_ICODE_SLI,
        capacity = 104,
    )

    private val DEFAULT_KEY = hex("FFFFFFFFFFFF")
    private val MAD_KEY = hex("A0A1A2A3A4A5")

    /** A made-up issuer key per index, so no public key opens that sector. */
    private fun issuerKey(index: Int): ByteArray = hex("7E31C9") + number(0x4A5200L + index, 3)

    private fun classic1k(uid: ByteArray, sector: (Int) -> ClassicSector) =
        ClassicCard(uid, atqa = hex("0400"), sak = 0x08, sectors = List(16, sector))

    /** Block 0: UID, BCC, SAK, ATQA and the maker's bytes. */
    private fun manufacturerBlock(uid: ByteArray): ByteArray {
        val bcc = uid.fold(0) { acc, byte -> acc xor (byte.toInt() and 0xFF) }
        return uid + byteArrayOf(bcc.toByte(), 0x08, 0x04, 0x00) + hex("6263646566676869")
    }

    /** A MIFARE value block: the value, its inverse and the value again, little-endian, then the address four times. */
    private fun valueBlock(value: Long, address: Int): ByteArray {
        val bytes = littleEndian(value, 4)
        val inverse = ByteArray(4) { bytes[it].toInt().inv().toByte() }
        val addresses = byteArrayOf(address.toByte(), address.inv().toByte(), address.toByte(), address.inv().toByte())
        return bytes + inverse + bytes + addresses
    }

    /** The MAD CRC-8 of AN10787: polynomial 1D, initial value C7, over the info byte and the AID entries. */
    private fun madCrc(data: ByteArray): Int = data.fold(0xC7) { start, byte ->
        (0 until 8).fold(start xor (byte.toInt() and 0xFF)) { crc, _ ->
            if (crc and 0x80 != 0) ((crc shl 1) xor 0x1D) and 0xFF else (crc shl 1) and 0xFF
        }
    }

    private fun littleEndian(value: Long, size: Int): ByteArray = number(value, size).reversedArray()

    private fun epochSeconds(localTime: String, zone: String): Long =
        LocalDateTime.parse(localTime).atZone(ZoneId.of(zone)).toEpochSecond()
}
