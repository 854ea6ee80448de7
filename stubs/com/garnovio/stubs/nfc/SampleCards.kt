package com.garnovio.stubs.nfc

import com.garnovio.stubs.nfc.CardBytes.ascii
import com.garnovio.stubs.nfc.CardBytes.bcd
import com.garnovio.stubs.nfc.CardBytes.bits
import com.garnovio.stubs.nfc.CardBytes.hex
import com.garnovio.stubs.nfc.CardBytes.join
import com.garnovio.stubs.nfc.CardBytes.number
import com.garnovio.stubs.nfc.CardBytes.tlv
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Sample cards as data, one per reader: each stands in for a real card of its kind (made-up numbers
 * and people), holding just the files its reader reads. Every call returns a fresh card.
 */
object SampleCards {
    /** The debit card's PAN; its BIN 622848 is in the shipped BIN table. */
    const val BANK_PAN = "6228480423160758292"

    /** The passport's MRZ (TD3, two lines of 44) and the document data a holder would type in. */
    const val PASSPORT_MRZ =
        "P<NZLLINWOOD<<TESSA<MAY<<<<<<<<<<<<<<<<<<<<<" + "LA04173567NZL8804123F3109225<<<<<<<<<<<<<<08"
    const val PASSPORT_NUMBER = "LA0417356"
    const val PASSPORT_BIRTH = "1988-04-12"
    const val PASSPORT_EXPIRY = "2031-09-22"

    /** The PBOC transaction log format (9F4F): date, time, amounts, country, currency, merchant, type, counter. */
    private val PBOC_LOG_FORMAT = hex("9A03 9F2103 9F0206 9F0306 9F1A02 5F2A02 9F4E14 9C01 9F3602")

    private fun typeA(sak: Int = 0x20) =
        listOf(StandInTag.nfcA(hex("0400"), sak), StandInTag.isoDep(historicalBytes = hex("8001")))

    private fun typeB() =
        listOf(StandInTag.nfcB(hex("00000000"), hex("818100")), StandInTag.isoDep(higherLayerResponse = ByteArray(0)))

    /** An application DF selected by AID, with an FCI that carries its name and the given proprietary objects. */
    private fun application(
        aid: String,
        vararg proprietary: ByteArray,
        files: List<Ef> = emptyList(),
        dataObjects: Map<Int, ByteArray> = emptyMap(),
        purses: Map<Int, Long> = emptyMap(),
        options: ProcessingOptions? = null,
    ): Df = Df(
        name = hex(aid),
        fci = tlv(0x6F, tlv(0x84, hex(aid)), tlv(0xA5, *proprietary)),
        files = files, dataObjects = dataObjects, purses = purses, processingOptions = options,
    )

    private fun records(sfi: Int, vararg records: ByteArray) = Ef(sfi = sfi, records = records.toList())

    /** A fare record as PBOC purses keep it: sequence, overdraft, amount, type, terminal, date and time (23 bytes). */
    private fun fare(sequence: Int, amount: Long, type: Int, terminal: String, dateTime: String) = join(
        number(sequence.toLong(), 2), ByteArray(3), number(amount, 4), byteArrayOf(type.toByte()), bcd(terminal),
        bcd(dateTime),
    )

    /**
     * A UnionPay debit card (BIN 622848): PPSE listing the debit application and its electronic-cash
     * twin, records with PAN, track 2, expiry and holder name, a PDOL the GPO answer is built from,
     * a transaction log (9F4D / 9F4F, two records, or [logRecords] for a later tap) and an e-cash balance (9F79).
     */
    @JvmOverloads
    fun bankDebit(logRecords: List<ByteArray>? = null): SimulatedCard {
        val pdol = hex("9F6604 9F0206 9F0306 9F1A02 9505 5F2A02 9A03 9C01 9F3704")
        val log = logRecords ?: listOf(
            join(bcd("240315"), bcd("123045"), bcd("000000002500"), bcd("000000000000"), hex("0156"), hex("0156"),
                ascii("TUNXI TEA HOUSE", 20), hex("00"), hex("0011")),
            join(bcd("240318"), bcd("081502"), bcd("000000001280"), bcd("000000000000"), hex("0156"), hex("0156"),
                ascii("HUANGSHAN BOOKSTORE", 20), hex("00"), hex("0012")),
        )
        val cardRecords = records(
            1,
            tlv(0x70, tlv(0x57, bcd("${BANK_PAN}D30122201000000000")), tlv(0x5F20, ascii("GAO/YUNFEI", 10))),
            tlv(0x70, tlv(0x5A, bcd(BANK_PAN)), tlv(0x5F24, bcd("301231")), tlv(0x5F25, bcd("201001")),
                tlv(0x5F28, hex("0156")), tlv(0x5F34, hex("01")), tlv(0x9F42, hex("0156")), tlv(0x9F44, hex("02"))),
        )
        fun app(aid: String, label: String, priority: Int) = application(
            aid,
            tlv(0x50, ascii(label, label.length)), tlv(0x87, byteArrayOf(priority.toByte())), tlv(0x9F38, pdol),
            tlv(0xBF0C, tlv(0x9F4D, hex("0B0A"))),
            files = listOf(cardRecords, Ef(sfi = 0x0B, records = log)),
            dataObjects = mapOf(0x9F79 to bcd("000000012345"), 0x9F4F to PBOC_LOG_FORMAT, 0x9F36 to hex("0012")),
            options = ProcessingOptions(pdol, hex("7C00"), hex("08010200")),
        )
        val debit = app("A000000333010101", "UnionPay Debit", 1)
        val cash = app("A000000333010104", "UnionPay EC", 2)
        val ppse = Df(
            name = ascii("2PAY.SYS.DDF01", 14),
            fci = tlv(0x6F, tlv(0x84, ascii("2PAY.SYS.DDF01", 14)), tlv(0xA5, tlv(0xBF0C,
                tlv(0x61, tlv(0x4F, hex("A000000333010101")), tlv(0x50, ascii("UnionPay Debit", 14)), tlv(0x87, hex("01"))),
                tlv(0x61, tlv(0x4F, hex("A000000333010104")), tlv(0x50, ascii("UnionPay EC", 11)), tlv(0x87, hex("02")))))),
        )
        return IsoCard(hex("5A3C1E07"), typeA(), Df(fid = 0x3F00, children = listOf(ppse, debit, cash)))
    }

    /**
     * A T-Union card of Huangshan (city 3710): the EP application with issuance (0x15) and management
     * (0x17) files, an EP balance and two bus journeys (0x1E) whose terminals and station codes are rows
     * of transit_map.csv (1路 屯溪老街, 21路 黄山北站), and the EC application with its PAN record,
     * e-cash balance and one log record.
     */
    fun tUnion(): SimulatedCard {
        val issuance = join(hex("9000371000000000"), hex("02 01"), bcd("31049914000088886666"), bcd("20230101"),
            bcd("20330101"), ByteArray(2))
        val management = join(hex("00000156"), hex("3400"), hex("3710"), hex("0000"), hex("01"), ByteArray(19))
        val journeys = records(
            0x1E,
            journey(0x00, "371000123456", 0x02, hex("01020000000000"), 200, 2350, "20240610083000"),
            journey(0x00, "371000654321", 0x02, hex("21010000000000"), 200, 2550, "20240609175210"),
        )
        val ep = application(
            "A000000632010105", tlv(0x9F08, hex("02")),
            files = listOf(Ef(sfi = 0x15, bytes = issuance), Ef(sfi = 0x17, bytes = management), journeys),
            purses = mapOf(2 to 2350L),
        )
        // One e-cash log record, paid at a terminal whose number is a station row of transit_map.csv.
        val ecLog = join(bcd("240608"), bcd("075500"), bcd("000000000200"), bcd("000000000000"), hex("0156"),
            hex("0156"), ascii("371000654321", 20), hex("00"), hex("0003"))
        val ec = application(
            "A000000632010106", tlv(0x9F08, hex("02")), tlv(0xBF0C, tlv(0x9F4D, hex("0B0A"))),
            files = listOf(
                records(2, tlv(0x70, tlv(0x5A, bcd("3104991400008888666")), tlv(0x5F24, bcd("330101")),
                    tlv(0x5F25, bcd("230101")))),
                records(0x0B, ecLog),
            ),
            dataObjects = mapOf(0x9F79 to bcd("000000000500"), 0x9F4D to hex("0B0A"), 0x9F4F to PBOC_LOG_FORMAT),
        )
        return IsoCard(hex("7D2A9B41"), typeA(), Df(fid = 0x3F00, children = listOf(ep, ec)))
    }

    /** A T-Union journey record (48 bytes): type, terminal, ride kind, station code, fare, balance, time, city. */
    private fun journey(
        type: Int,
        terminal: String,
        kind: Int,
        station: ByteArray,
        amount: Long,
        balance: Long,
        time: String,
    ) = join(
        byteArrayOf(type.toByte()), ByteArray(2), bcd(terminal), byteArrayOf(kind.toByte()), station,
        number(amount, 4), number(balance, 4), bcd(time), hex("3710"), ByteArray(14),
    )

    /** A City Union (GB/T 31778) card of Shanghai (3100): issuer information (SFI 21), a purse, a spend, a top-up. */
    fun cityUnion(): SimulatedCard {
        val issue = join(hex("1000"), hex("3100"), hex("00 03 00 00 01 02"), hex("0000"), hex("3100000012345678"),
            bcd("20190101"), bcd("20290101"), ByteArray(2))
        val cu = application(
            "A00000000386980701", tlv(0x9F08, hex("02")),
            files = listOf(
                Ef(sfi = 21, bytes = issue),
                records(24, fare(7, 150, 0x06, "310000001122", "20240402071530")),
                records(26, fare(3, 5000, 0x02, "310000009988", "20240401183000")),
            ),
            purses = mapOf(2 to 1890L),
        )
        return IsoCard(hex("08AB31C4"), typeB(), Df(fid = 0x3F00, children = listOf(cu)))
    }

    /** A Shenzhen Tong card found by its private DF name PAY.SZT, with its issuer file, purse and records. */
    fun shenzhenTong(): SimulatedCard {
        val info = join(ByteArray(16), number(0x15877D01, 4), bcd("20180601"), bcd("20380601"), ByteArray(2))
        val szt = Df(
            name = ascii("PAY.SZT", 7),
            files = listOf(
                Ef(sfi = 21, bytes = info),
                records(24, fare(12, 200, 0x06, "440300120034", "20240505091012")),
                records(26, fare(4, 10000, 0x02, "440300990001", "20240501120000")),
            ),
            purses = mapOf(2 to 4560L),
        )
        return IsoCard(hex("3C9E0A52"), typeA(0x28), Df(fid = 0x3F00, children = listOf(szt)))
    }

    /** A Calypso card of the Paris network: environment, ICC, two contracts and three events, no purse. */
    fun calypso(): SimulatedCard {
        val environment = bits(29, 1L to 6, 0L to 7, 0x250901L to 24, 0x1234L to 14)
        val icc = join(ByteArray(12), hex("000000001A2B3C4D"), ByteArray(5), number(10743, 2), ByteArray(2))
        val contract = { tariff: Int -> bits(29, tariff.toLong() to 16, 0x5AL to 8, 0x0BCDL to 14) }
        val event = { seconds: Long -> bits(29, 9500L to 14, seconds to 11, 0x42L to 8) }
        val app = application(
            "315449432E494341", tlv(0x9F08, hex("01")),
            files = listOf(
                records(0x07, environment), Ef(sfi = 0x02, fid = 0x0002, records = listOf(icc)),
                records(0x1E, contract(0x4001), contract(0x4002)), records(0x08, event(480), event(1020), event(1100)),
            ),
        )
        return IsoCard(hex("1F2E3D4C"), typeB(), Df(fid = 0x3F00, children = listOf(app)))
    }

    /** A Macau Pass card: its issuer data in the FCI (9F0C), a purse kept in 0.1 MOP, and trade records. */
    fun macauPass(): SimulatedCard {
        val info = join(hex("5000"), hex("0853"), ByteArray(12), hex("88123456"), bcd("20200101"), bcd("20300101"),
            ByteArray(2))
        val app = application(
            "B0C4C3C5CDA8C7AEB0FC", tlv(0x9F0C, info),
            files = listOf(records(0x18, join(hex("0005"), ByteArray(4), number(60, 3), hex("09"), bcd("085300010203"),
                bcd("20240720"), bcd("101500")))),
            purses = mapOf(2 to 1234L),
        )
        return IsoCard(hex("2B7C4E19"), typeA(), Df(fid = 0x3F00, children = listOf(app)))
    }

    /** A T-money card (KS X 6924): purse information in the FCI, a 90 4C balance and one transaction record. */
    fun tMoney(): SimulatedCard {
        val purseInfo = join(hex("00 00 00 08"), bcd("1010020034567890"), ByteArray(5), bcd("20220301"),
            bcd("20320228"), hex("01"), ByteArray(6))
        val record = join(hex("01 00"), number(11250, 4), number(88, 4), number(1250, 4), bcd("1100223344556677"),
            ByteArray(4), bcd("20240512083015"), ByteArray(13))
        val app = Df(
            name = hex("D4100000030001"),
            fci = tlv(0x6F, tlv(0x84, hex("D4100000030001")), tlv(0xB0, purseInfo)),
            files = listOf(records(4, record)),
            commands = KsPurse(12500),
        )
        return IsoCard(hex("6E1D0B22"), typeA(0x28), Df(fid = 0x3F00, children = listOf(app)))
    }

    /** KS X 6924's GET BALANCE (90 4C 00 00 04): the purse in won. */
    private class KsPurse(private val balance: Long) : DfCommands {
        override fun answer(apdu: Apdu): ByteArray? {
            if (apdu.cla != 0x90 || apdu.ins != 0x4C) return null
            if (apdu.p1 != 0 || apdu.p2 != 0) return IsoCard.status(IsoCard.SW_WRONG_P1P2)
            return IsoCard.status(IsoCard.SW_OK, number(balance, 4))
        }
    }

    /** An EZ-Link card: CEPAS file 4000 whose purse 3 and its history answer the CEPAS read-purse command. */
    fun ezLink(): SimulatedCard {
        val history = listOf(
            cepasRecord(0x30, -140, 929_100_000L, "BGS-JUR "),
            cepasRecord(0x31, -92, 929_000_000L, "SVC 12  "),
        )
        val purse = join(
            hex("01 01"), number(3000, 3), number(0, 3), hex("1009123456789012"), hex("0123456789ABCDEF"),
            number(13148, 2), number(9500, 2), ByteArray(12), byteArrayOf(history.size.toByte()), hex("00"),
            ByteArray(4), history.first(), ByteArray(2),
        )
        val cepas = Df(fid = 0x4000, commands = CepasPurse(purse, history))
        return IsoCard(hex("9A00C3E5"), typeB(), Df(fid = 0x3F00, children = listOf(cepas)))
    }

    /** A CEPAS history record: type, signed amount in cents, seconds since 1995-01-01 (Singapore time), text. */
    private fun cepasRecord(type: Int, cents: Int, seconds: Long, text: String) =
        join(byteArrayOf(type.toByte()), number(cents.toLong() and 0xFFFFFF, 3), number(seconds, 4), ascii(text, 8))

    /** CEPAS read purse (90 32 purse 00): the purse record; with one data byte, that many history records. */
    private class CepasPurse(private val purse: ByteArray, private val history: List<ByteArray>) : DfCommands {
        override fun answer(apdu: Apdu): ByteArray? {
            if (apdu.cla != 0x90 || apdu.ins != 0x32) return null
            if (apdu.p1 != 3) return IsoCard.status(IsoCard.SW_FILE_NOT_FOUND)
            if (apdu.data.isEmpty()) return IsoCard.status(IsoCard.SW_OK, purse)
            val count = (apdu.data[0].toInt() and 0xFF).takeIf { it != 0 } ?: history.size
            return IsoCard.status(IsoCard.SW_OK, join(*history.take(count).toTypedArray()))
        }
    }

    /** An Opal card (DESFire EV1, application 314553 with one data file). */
    fun desfireOpal(): SimulatedCard = DesfireCard(
        uid = hex("04A1B2C3D4E580"),
        hardwareVersion = hex("04010101001805"),
        softwareVersion = hex("04010101041805"),
        batchAndProduction = hex("BA5E0FF1CE") + hex("2219"),
        applications = listOf(DesfireApplication(0x314553, listOf(DesfireFile(7, 32), DesfireFile(6, 64)))),
    )

    /** A passport of a made-up holder: TD3 MRZ, a small JPEG face image and DG11 name. */
    fun passport(): SimulatedCard = PassportChip(hex("08F1A2B3"), PASSPORT_MRZ, FACE_JPEG, "LINWOOD<<TESSA MAY")

    /** A placeholder face image: a real JPEG, drawn in code. */
    val FACE_JPEG: ByteArray by lazy {
        val image = BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(0xD8, 0xE4, 0xEC)
        graphics.fillRect(0, 0, 24, 32)
        graphics.color = Color(0x6B, 0x4F, 0x3A)
        graphics.fillOval(6, 5, 12, 14)
        graphics.fillRect(4, 22, 16, 10)
        graphics.dispose()
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
