/*
 * Runs a time-boxed diagnostic probe over an NFC IsoDep connection and turns each card reply into
 * LabLine rows grouped into LabSections. run() connects, records tag-level properties, then sweeps
 * catalog AIDs, file IDs, a few GET DATA tags, and READ BINARY and READ RECORD over SFIs 1–30. It
 * then resets the deadline and hands over to transitLines() for the two TUnion applications. Every
 * APDU goes through transceive(), which splits off the status word, follows 61xx with GET
 * RESPONSE, and after the first transport error makes all later calls return null so the loops
 * unwind. Every loop checks the shared deadline through budgetExceeded(), and problems are
 * appended to the caller's warnings list.
 */
package com.garnovio.app.protocol

import android.nfc.tech.IsoDep
import com.garnovio.app.data.TransitDatabase
import java.nio.charset.Charset

/** 实验室模式专用的 ISO-DEP 探测。 */
internal class LabIsoProbe(
    private val isoDep: IsoDep,
    private val warnings: MutableList<String>,
    private val db: TransitDatabase? = null
) {
    /**
     * Set to false on the first transport failure or malformed reply; from then on transceive()
     * returns null without touching the card, so one dead link stops every remaining loop.
     */
    private var alive = true
    /**
     * Start time of the probe; the first deadline is counted from here.
     */
    private val started = System.currentTimeMillis()
    /** 检测切换后会重置，保证交通应用深读拥有完整 20 秒预算。 */
    private var deadline = started + BUDGET_MS

    /**
     * Reply body with the two trailing status bytes removed; sw holds them as one value, e.g.
     * bytes 90 00 give 0x9000.
     */
    private data class LabResponse(val data: ByteArray, val sw: Int)

    /**
     * The first section holds the generic scans and the second holds the transit deep read.
     * Returns early with only the first section if connect() or setting the timeout throws.
     */
    fun run(): List<LabSection> {
        val sections = mutableListOf<LabSection>()
        val base = mutableListOf<LabLine>()

        /**
         * A throw from connect() or from setting the 2500 ms timeout both count as not connected.
         */
        val connected = runCatching {
            isoDep.connect()
            isoDep.timeout = 2500
        }.isSuccess
        base += LabLine("", if (connected) "" else "")
        /**
         * Each tag property is read inside runCatching, so a property that throws gives an empty
         * value instead of aborting the probe.
         */
        base += LabLine("Historical bytes", runCatching { isoDep.historicalBytes?.let { Hex.string(it, true) } ?: "" }.getOrDefault(""))
        base += LabLine("Hi-layer response", runCatching { isoDep.hiLayerResponse?.let { Hex.string(it, true) } ?: "" }.getOrDefault(""))
        base += LabLine("", runCatching { if (isoDep.isExtendedLengthApduSupported) "" else "" }.getOrDefault(""))

        if (!connected) {
            warnings += ""
            sections += LabSection("", base)
            return sections
        }

        base += LabLine("", "")
        /**
         * A null reply means the link is dead, so the sweep stops. Running out of budget stops it
         * with a warning.
         */
        for (aid in LabAidCatalog.ISO_AIDS) {
            if (budgetExceeded()) {
                warnings += ""
                break
            }
            val response = transceive(selectAidCommand(aid.hex)) ?: break
            // When the reply has a body, the status word is shown before the hex of that body.
            val value = if (response.data.isNotEmpty()) "${sw(response.sw)}${Hex.string(response.data)}" else sw(response.sw)
            base += LabLine("${aid.label} ${aid.hex}", value)
        }

        base += LabLine("", "—— SELECT MF / 文件 ID ——")
        /**
         * Each file ID is selected with P1=00 (select by identifier); only the status word is
         * logged.
         */
        for (fileId in LabAidCatalog.FILE_IDS) {
            if (budgetExceeded()) break
            val response = transceive(selectFileCommand(fileId)) ?: break
            base += LabLine("$fileId", sw(response.sw))
        }

        base += LabLine("", "")
        /**
         * Uses continue rather than break, so all three tags are visited. After a failure or
         * timeout each remaining iteration just skips without sending anything.
         */
        for (tag in listOf(0x9F7E, 0x9F4F, 0x4F)) {
            if (budgetExceeded()) continue
            val response = transceive(getDataCommand(tag)) ?: continue
            base += LabLine("GET DATA ${"%04X".format(tag)}", sw(response.sw) + if (response.data.isNotEmpty()) Hex.string(response.data) else "")
        }

        base += LabLine("", "")
        var sfiCount = 0
        /**
         * Only replies with 9000 are listed. sfiCount tells whether any SFI was readable so a
         * single explanatory row can be added instead.
         */
        for (sfi in 1..30) {
            if (budgetExceeded()) break
            val response = transceive(readBinarySfiCommand(sfi)) ?: break
            if (response.sw == 0x9000) {
                sfiCount += 1
                base += LabLine("".format(sfi), if (response.data.isEmpty()) "" else Hex.string(response.data))
            }
        }
        if (sfiCount == 0) base += LabLine("", "当前应用下没有可读的 SFI 文件（全部非 9000；交通应用内的文件见下一节深读）")

        base += LabLine("", "—— SFI 1–30 记录扫描（当前所选应用下）——")
        var recordCount = 0
        /**
         * For each SFI, records are read from 1 upward until the first non-9000 reply, up to
         * MAX_RECORDS_PER_SFI. That ends only the inner loop, so the scan moves on to the next
         * SFI.
         */
        for (sfi in 1..30) {
            if (budgetExceeded()) break
            for (record in 1..MAX_RECORDS_PER_SFI) {
                if (budgetExceeded()) break
                val response = transceive(readRecordCommand(sfi, record)) ?: break
                if (response.sw != 0x9000) break
                recordCount += 1
                val value = if (response.data.isEmpty()) "" else Hex.string(response.data)
                base += LabLine("".format(sfi, record), value)
            }
        }
        if (recordCount == 0) base += LabLine("", "")
        sections += LabSection("", base)

        // 交通应用深读共享一份重新开始的 20 秒预算。
        deadline = System.currentTimeMillis() + TRANSIT_BUDGET_MS
        sections += LabSection("交通应用记录深读", transitLines())
        if (!alive) warnings += ""
        return sections
    }

    /**
     * Tries each TUnion AID in turn. For every AID that selects with 9000, it gathers the log SFIs
     * and log format from the FCI or GET DATA, reads SFIs 15–17, and probes the balance and tag
     * 9F79. It then reads the fare, extension, journey and log records.
     */
    private fun transitLines(): List<LabLine> {
        val out = mutableListOf<LabLine>()
        // Declared outside the AID loop, so a city found under one application is also passed to
        // the record decoders of the next.
        var cardCity: String? = null
        val candidates = arrayOf(
            TUnionReader.EP_AID,
            TUnionReader.EC_AID
        )
        for (aid in candidates) {
            if (budgetExceeded() || !alive) {
                warnings += "交通应用深读达到 20 秒预算，后续记录已停止"
                break
            }
            val select = transceive(selectAidCommand(aid)) ?: break
            // A failed SELECT is logged with its status word, and the next AID is tried.
            if (select.sw != 0x9000) {
                out += LabLine("SELECT $aid", sw(select.sw))
                continue
            }
            out += LabLine("", aid)
            val fci = DolLogs.decodeTagged(select.data)
            out += LabLine("", fci.keys.sorted().joinToString(" ", transform = BerTlv::tagString).ifBlank { "" })

            // A linked set drops duplicate SFIs and keeps them in the order found.
            val logEntryCandidates = linkedSetOf<Int>()
            var transactionDol: ByteArray? = null
            // Pairs are checked in order, so when the FCI has both format tags, the DF4F value
            // overwrites 9F4F in transactionDol. Only entries whose SFI resolves into 1..30 are
            // kept.
            listOf(0x9F4D to 0x9F4F, 0xDF4D to 0xDF4F).forEach { (entryTag, formatTag) ->
                fci[entryTag]?.let { entry ->
                    val sfi = sfiOf(entry)
                    if (sfi in 1..30) logEntryCandidates += sfi
                }
                fci[formatTag]?.let { format ->
                    transactionDol = format
                    out += LabLine("".format(BerTlv.tagString(formatTag)), Hex.string(format))
                }
            }

            // GET DATA is only sent for tags missing from the FCI. The reply is unwrapped to that
            // tag's value when it is TLV-encoded; otherwise the raw bytes are used.
            listOf(0x9F4D, 0xDF4D, 0x9F4F, 0xDF4F).forEach { tag ->
                if (budgetExceeded() || fci.containsKey(tag)) return@forEach
                transceive(getDataCommand(tag))?.takeIf { it.sw == 0x9000 && it.data.isNotEmpty() }?.let { response ->
                    out += LabLine("GET DATA %04X".format(tag), Hex.string(response.data))
                    val value = DolLogs.decodeTagged(response.data)[tag] ?: response.data
                    when (tag) {
                        0x9F4D, 0xDF4D -> sfiOf(value).takeIf { it in 1..30 }?.let(logEntryCandidates::add)
                        else -> transactionDol = value
                    }
                }
            }

            for (sfi in listOf(0x15, 0x16, 0x17)) {
                if (budgetExceeded()) break
                // SFI 0x16 is only read under the first candidate AID, and only that read is
                // parsed as cardholder data.
                if (sfi == 0x16 && aid != candidates.first()) continue
                transceive(readBinarySfiCommand(sfi))?.takeIf { it.sw == 0x9000 && it.data.isNotEmpty() }?.let { response ->
                    out += LabLine("READ BINARY SFI %02X".format(sfi), Hex.string(response.data))
                    if (sfi == 0x16) {
                        val holder = TUnionCardholder.parse(response.data)
                        val summary = buildString {
                            append("${response.data.size}")
                            holder?.cardType?.let { append("".format(it)) }
                            holder?.employeeFlag?.let { append("".format(it)) }
                            holder?.name?.let { append("").append(it) }
                            // The ID number is passed through Hex.maskNumber before display.
                            holder?.idNumber?.let { append("").append(Hex.maskNumber(it)) }
                            holder?.idType?.let { append("".format(it)) }
                            append("")
                        }
                        out += LabLine("", summary)
                    }
                    // The city is the BCD of bytes 6–7, e.g. bytes 31 00 give "3100". It is kept
                    // for later decoding only when it has four digits and is not "0000". The
                    // network byte falls back to 0 when the record is shorter than 11 bytes.
                    if (sfi == 0x17 && response.data.size >= 8) {
                        val city = TransitParsing.bcd(response.data, 6, 8)
                        if (city.length == 4 && city != "0000") cardCity = city
                        val cityName = db?.cityName("TU", city).orEmpty()
                        val network = response.data.getOrElse(10) { 0 }.toInt() and 0xff
                        out += LabLine(
                            "",
                            city + cityName + "".format(network)
                        )
                    }
                }
            }

            if (!budgetExceeded()) {
                // The balance reply is only logged when its status is 9000.
                transceive(byteArrayOf(0x80.toByte(), 0x5C, 0x00, 0x02, 0x04))?.let { balance ->
                    if (balance.sw == 0x9000) out += LabLine("BALANCE CHECK 80 5C", Hex.string(balance.data))
                }
            }

            if (!budgetExceeded()) {
                transceive(getDataCommand(0x9F79))?.takeIf { it.sw == 0x9000 && it.data.isNotEmpty() }?.let {
                    out += LabLine("GET DATA 9F79", Hex.string(it.data))
                }
            }

            // The readers run in this order and share the deadline. Once the link dies, each one
            // stops at its first call.
            readFareRecords(out, cardCity)
            readExtensionRecords(out)
            readJourneyRecords(out, cardCity)
            readLogRecords(out, logEntryCandidates.toList(), transactionDol)
        }
        if (out.isEmpty()) out += LabLine("", "卡内没有可选中的交通联合应用")
        return out
    }

    /**
     * Reads SFI 0x18 from record 1 until the first failing or empty reply. Records of at least 23
     * bytes also get sliced fields and the full LabTransitDecode.fare rows.
     */
    private fun readFareRecords(out: MutableList<LabLine>, cardCity: String?) {
        for (record in 1..30) {
            if (budgetExceeded()) break
            val response = transceive(readRecordCommand(0x18, record)) ?: break
            if (response.sw != 0x9000 || response.data.isEmpty()) break
            val data = response.data
            out += LabLine("$record", Hex.string(data))
            if (data.size >= 23) {
                // The value at bytes 5–8 is shown through Hex.long and byte 9 is shown as
                // unsigned. Bytes 10–15, 16–19 and 20–22 are shown as BCD.
                val postPurse = data.copyOfRange(5, 9)
                val firstTrade = data.copyOfRange(10, 16)
                out += LabLine(
                    "",
                    "${Hex.long(postPurse)}".format(data[9].toInt() and 0xFF) +
                        "${TransitParsing.bcd(data, 10, 16)}${Hex.string(firstTrade)}${TransitParsing.bcd(data, 16, 20)}${TransitParsing.bcd(data, 20, 23)}"
                )
                out += LabTransitDecode.fare(data, db, cardCity)
            }
        }
    }

    /**
     * Reads SFI 0x1E the same way. 17 bytes are enough for the field and decoder rows, and 32
     * bytes or more add the amount and BCD slices.
     */
    private fun readJourneyRecords(out: MutableList<LabLine>, cardCity: String?) {
        for (record in 1..30) {
            if (budgetExceeded()) break
            val response = transceive(readRecordCommand(0x1E, record)) ?: break
            if (response.sw != 0x9000 || response.data.isEmpty()) break
            val data = response.data
            out += LabLine("$record", Hex.string(data))
            if (data.size >= 17) {
                out += LabLine("", TransitParsing.journeyRecordFields(data))
                out += LabTransitDecode.journey(data, db, cardCity)
            }
            if (data.size >= 32) {
                // Only records of at least 38 bytes carry the BCD at 36–37 and the trailing bytes
                // from offset 32.
                val full = if (data.size >= 38) {
                    val validation = data.copyOfRange(32, data.size)
                    "${TransitParsing.bcd(data, 36, 38)}${Hex.string(validation)}"
                } else {
                    " 城市=记录不足38字节"
                }
                out += LabLine(
                    "",
                    "${Hex.long(data.copyOfRange(17, 21))}${Hex.long(data.copyOfRange(21, 25))}${TransitParsing.bcd(data, 25, 32)}$full"
                )
            }
        }
    }

    /**
     * Reads at most eight records from SFI 0x1A as raw hex, stopping at the first non-9000 or
     * empty reply.
     */
    private fun readExtensionRecords(out: MutableList<LabLine>) {
        for (record in 1..8) {
            if (budgetExceeded()) break
            val response = transceive(readRecordCommand(0x1A, record)) ?: break
            if (response.sw != 0x9000 || response.data.isEmpty()) break
            out += LabLine("$record", Hex.string(response.data))
        }
    }

    /**
     * Reads up to 12 records from each distinct SFI in 1..30. A bad status moves on to the next
     * SFI, while running out of budget or losing the link ends the whole method.
     */
    private fun readLogRecords(out: MutableList<LabLine>, sfis: List<Int>, dol: ByteArray?) {
        for (sfi in sfis.filter { it in 1..30 }.distinct()) {
            for (record in 1..12) {
                if (budgetExceeded()) return
                val response = transceive(readRecordCommand(sfi, record)) ?: return
                if (response.sw != 0x9000 || response.data.isEmpty()) break
                out += LabLine("".format(sfi, record), Hex.string(response.data))
                val fixed = DolLogs.decodeTagged(response.data)
                if (fixed.isNotEmpty()) {
                    out += LabLine(
                        "",
                        fixed.entries.joinToString(" ") { "${BerTlv.tagString(it.key)}=${text(it.value)}" }
                    )
                }
                // When a log format is known, the record, with any single outer tag-70 wrapper
                // removed, is also split against that format.
                if (dol != null) {
                    DolLogs.decodeLoose(dol, unwrap70(response.data)).takeIf(Map<*, *>::isNotEmpty)?.let { fields ->
                        out += LabLine(
                            "  按日志格式拆分",
                            fields.entries.joinToString(" ") { "${BerTlv.tagString(it.key)}=${text(it.value)}" }
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the record unchanged when it does not parse as BER-TLV or is not exactly one tag-70
     * node.
     */
    private fun unwrap70(record: ByteArray): ByteArray {
        val nodes = runCatching { BerTlv.parse(record) }.getOrNull() ?: return record
        return if (nodes.size == 1 && nodes[0].tag == 0x70) nodes[0].value else record
    }

    /**
     * Tries each rendering in turn: ASCII without '?', then GBK text without U+FFFD, then BCD
     * digits, and finally plain hex.
     */
    private fun text(bytes: ByteArray): String {
        val ascii = Hex.ascii(bytes)
        if (ascii.isNotBlank() && !ascii.contains('?')) return ascii
        val gbk = runCatching { String(bytes, Charset.forName("GBK")).trim() }.getOrDefault("")
        if (gbk.isNotBlank() && !gbk.contains('\uFFFD')) return gbk
        return Hex.bcd(bytes).ifBlank { Hex.string(bytes) }
    }

    /**
     * Returns 0 for empty input or any value that resolves outside 1..30. For example, 0x58 is a
     * multiple of 8, so it gives 88/8 = 11; 0x05 stays 5; and 0x00 gives 0.
     */
    private fun sfiOf(entry: ByteArray): Int {
        val first = entry.firstOrNull()?.toInt()?.and(0xFF) ?: return 0
        // 低三位为零时按高五位取 SFI，否则按原值处理。
        if (first % 8 == 0 && (first / 8) in 1..30) return first / 8
        return first.takeIf { it in 1..30 } ?: 0
    }

    /**
     * The tag's high byte goes in P1 and the low byte in P2: 0x9F79 gives 80 CA 9F 79 00, while
     * 0x4F gives 80 CA 00 4F 00.
     */
    private fun getDataCommand(tag: Int): ByteArray = byteArrayOf(0x80.toByte(), 0xCA.toByte(), (tag ushr 8).toByte(), tag.toByte(), 0x00)

    private fun budgetExceeded(): Boolean = System.currentTimeMillis() > deadline

    private fun selectAidCommand(hex: String): ByteArray {
        val aid = Hex.bytes(hex)
        // SELECT by name (P1=04) with Lc set to the AID length and a trailing Le of 00.
        return byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00)
    }

    private fun selectFileCommand(hex: String): ByteArray {
        val file = Hex.bytes(hex)
        return byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, file.size.toByte()) + file + byteArrayOf(0x00)
    }

    /**
     * Bit 8 of P1 marks an SFI read, so SFI 0x15 gives P1 0x95, offset 0 and Le 00.
     */
    private fun readBinarySfiCommand(sfi: Int): ByteArray = byteArrayOf(0x00, 0xB0.toByte(), (0x80 or sfi).toByte(), 0x00, 0x00)

    /**
     * P1 is the record number, and P2 is the SFI shifted left by three plus 4 (record number in
     * P1). For example, SFI 0x18, record 3 gives P1 03, P2 C4; SFIs up to 30 still fit in one
     * byte.
     */
    private fun readRecordCommand(sfi: Int, record: Int): ByteArray = byteArrayOf(0x00, 0xB2.toByte(), record.toByte(), ((sfi shl 3) or 4).toByte(), 0x00)

    /**
     * Returns null and marks the card dead when the exchange throws or the reply has fewer than
     * two bytes.
     */
    private fun transceive(command: ByteArray): LabResponse? {
        if (!alive) return null
        val result = runCatching { isoDep.transceive(command) }
        if (result.isFailure) {
            alive = false
            warnings += "${result.exceptionOrNull()?.message ?: result.exceptionOrNull()?.javaClass?.simpleName}"
            return null
        }
        val response = result.getOrThrow()
        if (response.size < 2) {
            alive = false
            warnings += ""
            return null
        }
        var data = response.copyOfRange(0, response.size - 2)
        var sw = ((response[response.size - 2].toInt() and 0xFF) shl 8) or (response[response.size - 1].toInt() and 0xFF)
        var safety = 0
        // SW 61xx 表示还有剩余数据，最多再取四次。
        while (sw ushr 8 == 0x61 && safety++ < 4) {
            // GET RESPONSE asks for the byte count given by the low byte, e.g. SW 6110 requests
            // 0x10 more bytes. A failure here still returns the data gathered so far.
            val more = runCatching { isoDep.transceive(byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, (sw and 0xFF).toByte())) }
            if (more.isFailure) {
                alive = false
                return LabResponse(data, sw)
            }
            val additional = more.getOrThrow()
            // A reply too short to hold a status word ends the chaining, and the last 61xx status
            // is kept.
            if (additional.size < 2) break
            data += additional.copyOfRange(0, additional.size - 2)
            sw = ((additional[additional.size - 2].toInt() and 0xFF) shl 8) or (additional[additional.size - 1].toInt() and 0xFF)
        }
        return LabResponse(data, sw)
    }

    private fun sw(value: Int): String = "%04X".format(value)

    /**
     * Both budgets are 20 seconds. MAX_RECORDS_PER_SFI limits only the generic record scan in
     * run().
     */
    private companion object {
        const val BUDGET_MS = 20_000L
        const val TRANSIT_BUDGET_MS = 20_000L
        const val MAX_RECORDS_PER_SFI = 8
    }
}
