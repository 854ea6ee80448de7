/*
 * Reads a card's transaction log over an APDU channel and turns each record into a
 * TransactionInfo. readLogs first resolves the record layout from the FCI bytes or a GET DATA on
 * formatTag, then finds the log entry (SFI and record count) the same way, and readEntry reads
 * records from each candidate SFI until one yields transactions. decodeRecord decodes each record
 * by trying the card's layout, then self-describing TLV, then a fixed 45-byte layout.
 * parseTransaction maps the tag values to date, amount, direction and a station from the transit
 * database. Most card commands are gated on channel.remainingMs(), so reading stops as the
 * channel's time budget runs out, and accepted raw bytes go to session.addRaw.
 */
package com.garnovio.app.protocol

import com.garnovio.app.data.TransitDatabase
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import java.io.IOException

object DolLogs {

    /**
     * Body length for the fallback layout; a record is decoded with PBOC_LOG_FORMAT only when its
     * body is exactly this many bytes.
     */
    private const val PBOC_LOG_LENGTH = 45

    /**
     * Returns the first non-empty list found, or an empty list. If 800 ms or less remain, it
     * returns without reading the log entry. The FCI entry is preferred; the card is asked
     * directly at most once, either because no FCI entry was given or because the FCI entry gave
     * nothing.
     */
    @Throws(IOException::class)
    fun readLogs(
        channel: ApduChannel,
        session: ReadSession,
        aid: String,
        protocol: CardProtocol,
        entryTag: Int,
        formatTag: Int,
        entryFromFci: ByteArray? = null,
        formatFromFci: ByteArray? = null,
        limit: Int = 20,
        cashLabel: String = "",
        cityCode: String? = null,
    ): List<TransactionInfo> {
        if (channel.remainingMs() <= 800) return emptyList()
        val format = resolveFormat(channel, session, aid, protocol, formatTag, formatFromFci)
        val entryCandidates = mutableListOf<ByteArray>()
        entryFromFci?.let { entryCandidates.add(it) }
        var directEntryTried = false
        // The direct GET DATA runs only when the FCI supplied no entry; directEntryTried keeps the
        // later fallback from sending the same command again.
        if (entryCandidates.isEmpty() && channel.remainingMs() > 800) {
            directEntryTried = true
            val entryResponse = channel.getData(entryTag, "读取日志入口 ${BerTlv.tagString(entryTag)}")
            if (entryResponse.ok) entryCandidates.add(entryResponse.data)
        }
        var sawLogEntry = false
        var result = emptyList<TransactionInfo>()
        for (entryData in entryCandidates) {
            // Entry bytes that do not parse are skipped and do not count as a seen entry for the
            // warning below.
            val entry = parseEntry(entryData, entryTag, formatTag) ?: continue
            sawLogEntry = true
            result = readEntry(channel, session, aid, protocol, entry, format, formatTag, limit, cashLabel, cityCode)
            if (result.isNotEmpty()) return result
        }
        // Fallback for an FCI entry that gave no records: ask the card itself, but only with more
        // than 1200 ms left.
        if (result.isEmpty() && !directEntryTried && channel.remainingMs() > 1200) {
            val response = channel.getData(entryTag, "读取日志入口 ${BerTlv.tagString(entryTag)}（GET DATA）")
            if (response.ok) {
                parseEntry(response.data, entryTag, formatTag)?.let {
                    sawLogEntry = true
                    result = readEntry(channel, session, aid, protocol, it, format, formatTag, limit, cashLabel, cityCode)
                }
            }
        }
        // Warn only when an entry parsed but no record decoded; a card with no entry at all stays
        // silent.
        if (sawLogEntry && result.isEmpty()) {
            session.warnOnce("卡内有交易日志入口 ${BerTlv.tagString(entryTag)}，但没有读出可解析的记录")
        }
        return result
    }

    /**
     * A format parsed from the FCI wins; GET DATA is sent only when that is missing or unusable
     * and more than 800 ms remain. The resolved DOL is recorded as raw data with SFI 0 and record
     * 0. Null means records must be self-describing TLV or fit the 45-byte layout.
     */
    @Throws(CardGoneException::class)
    private fun resolveFormat(
        channel: ApduChannel,
        session: ReadSession,
        aid: String,
        protocol: CardProtocol,
        formatTag: Int,
        fromFci: ByteArray?,
    ): LogFormat? {
        var format = fromFci?.let { parseFormat(it, formatTag) }
        if (format == null && channel.remainingMs() > 800) {
            val response = channel.getData(formatTag, "读取日志格式 ${BerTlv.tagString(formatTag)}")
            if (response.ok) format = parseFormat(response.data, formatTag)
        }
        format?.let { session.addRaw(aid, protocol, 0, 0, it.dol, "${BerTlv.tagString(formatTag)}") }
        return format
    }

    /**
     * The record length is the sum of the DOL descriptor lengths; only totals of 8 to 512 bytes
     * are accepted, so a garbled DOL yields null and the other decoding paths are used.
     */
    private fun parseFormat(data: ByteArray, tag: Int): LogFormat? {
        val dol = unwrap(data, tag) ?: return null
        val format = BerTlv.parseDol(dol) ?: return null
        val length = format.sumOf { it.length }
        return if (length in 8..512) LogFormat(dol, length) else null
    }

    /**
     * The first byte is read both as a bare SFI and as an SFI shifted left by three bits, and both
     * readings are kept in that order. Example: 0x10 gives [2, 16], then 11 is appended. With 0x0B
     * only 11 fits (11 % 8 is 3), and 11 is already the preferred value, so the list is [11]. The
     * second byte is the record count; zero yields null.
     */
    private fun parseEntry(data: ByteArray, tag: Int, formatTag: Int): LogEntry? {
        val entry = unwrap(data, tag) ?: return null
        if (entry.size < 2) return null
        val first = entry[0].toInt() and 0xFF
        val count = entry[1].toInt() and 0xFF
        if (count == 0) return null
        val candidates = linkedSetOf<Int>()
        if (first % 8 == 0 && first ushr 3 in 1..30) candidates.add(first ushr 3)
        if (first in 1..30) candidates.add(first)
        if (candidates.isEmpty()) return null
        val preferred = if (formatTag == 0xDF4F) 12 else 11
        if (preferred !in candidates) candidates.add(preferred)
        return LogEntry(candidates.toList(), count)
    }

    /**
     * Tries the SFI candidates in order. The first whose record 1 reads, decodes and parses wins,
     * and its list is returned. Records 2 to min(count, limit) follow, for example 1 to 20 when
     * count is 30 and limit is 20. The first failed, empty, undecodable or unparseable record ends
     * the list, keeping what came before.
     */
    @Throws(IOException::class)
    private fun readEntry(
        channel: ApduChannel,
        session: ReadSession,
        aid: String,
        protocol: CardProtocol,
        entry: LogEntry,
        format: LogFormat?,
        formatTag: Int,
        limit: Int,
        cashLabel: String,
        cityCode: String?,
    ): List<TransactionInfo> {
        for (sfi in entry.sfiCandidates) {
            // Starting a candidate needs more than 200 ms, while the inner loop keeps reading
            // until the budget is fully spent.
            if (channel.remainingMs() <= 200) break
            val label = "${sfi.toString(16).uppercase()} #"
            val first = channel.readRecord(sfi, 1, note = "${label}1")
            if (!first.ok || first.data.isEmpty()) continue
            val decoded = decodeRecord(first.data, format) ?: continue
            val firstTxn =
                parseTransaction(decoded.values, protocol, 1, first.data, cashLabel, session.db, cityCode) ?: continue
            // Without a card format the warning names the fallback that decoded record 1; warnOnce
            // shows it once.
            if (format == null) {
                session.warnOnce(
                    when (decoded.mode) {
                        RecordMode.TAGGED -> "卡内未提供可解析的交易日志格式（${BerTlv.tagString(formatTag)}"
                        else -> "${BerTlv.tagString(formatTag)}），已按 PBOC 45 字节日志解析"
                    },
                )
            }
            // Record 1 is stored only after it parsed, so SFI candidates that fail leave no raw
            // entries.
            session.addRaw(aid, protocol, sfi, 1, first.data, "")
            val txns = mutableListOf(firstTxn)
            for (i in 2..minOf(entry.count, limit)) {
                if (channel.remainingMs() <= 0) break
                val rec = channel.readRecord(sfi, i, note = "$label$i")
                if (!rec.ok || rec.data.isEmpty()) break
                val decodedRec = decodeRecord(rec.data, format) ?: break
                val txn = parseTransaction(decodedRec.values, protocol, i, rec.data, cashLabel, session.db, cityCode)
                    ?: break
                session.addRaw(aid, protocol, sfi, i, rec.data, "")
                txns += txn
            }
            return txns
        }
        return emptyList()
    }

    /**
     * The TLV path also needs a 3-byte 9A value. The DOL and 45-byte paths need a body of exactly
     * the expected length, bare or inside one 70 template.
     */
    private fun decodeRecord(record: ByteArray, format: LogFormat?): DecodedRecord? {
        // 依次尝试：卡内日志格式、自描述 TLV、PBOC 默认 45 字节格式。
        if (format != null) {
            val body = unwrapRecord(record, format.length)
            if (body != null && body.size == format.length) {
                val values = decodeLoose(format.dol, body)
                if (looksTransactional(values)) return DecodedRecord(values, RecordMode.DOL)
            }
        }
        decodeFullTlv(record)
            ?.takeIf { it[0x9A]?.size == 3 }
            ?.takeIf { looksTransactional(it) }
            ?.let { return DecodedRecord(it, RecordMode.TAGGED) }
        val full45 = unwrapRecord(record, PBOC_LOG_LENGTH)
        if (full45 != null && full45.size == PBOC_LOG_LENGTH) {
            val defaultValues = decodeLoose(PBOC_LOG_FORMAT, full45)
            if (looksTransactional(defaultValues)) {
                return DecodedRecord(defaultValues, RecordMode.PBOC_DEFAULT)
            }
        }
        return null
    }

    /**
     * Accepts a 3-byte 9A transaction date or a 6-byte 9F02 amount; either one is enough.
     */
    private fun looksTransactional(values: Map<Int, ByteArray>): Boolean {
        return values[0x9A]?.size == 3 ||
            values[0x9F02]?.size == 6
    }

    /**
     * Bytes of exactly the expected length are taken as-is. Otherwise the record must parse as a
     * single top-level 70 template whose value has exactly that length; anything else gives null.
     */
    private fun unwrapRecord(record: ByteArray, expectedLength: Int): ByteArray? {
        if (record.size == expectedLength) return record
        val tlv = runCatching { BerTlv.parse(record) }.getOrNull() ?: return null
        return tlv.singleOrNull()
            ?.takeIf { it.tag == 0x70 }
            ?.value
            ?.takeIf { it.size == expectedLength }
    }

    /**
     * The top-level nodes' raw sizes must add up to the whole record, so partly parseable bytes
     * are rejected. walk flattens nested templates, a repeated tag keeps the last value, and empty
     * values are dropped.
     */
    private fun decodeFullTlv(record: ByteArray): Map<Int, ByteArray>? {
        val tlv = runCatching { BerTlv.parse(record) }.getOrNull()
        if (tlv.isNullOrEmpty() || tlv.sumOf { it.raw.size } != record.size) return null
        val values = linkedMapOf<Int, ByteArray>()
        for (node in BerTlv.walk(tlv)) {
            if (node.value.isNotEmpty()) values[node.tag] = node.value
        }
        return values
    }

    /**
     * Slices the value in DOL order and stops at the first zero-length descriptor or the first one
     * that would overrun the value. Example: 9A (3 bytes) then 9F21 (3 bytes) over a 5-byte value
     * yields only 9A. Bytes past the last descriptor are ignored, and an unparseable DOL gives an
     * empty map.
     */
    fun decodeLoose(format: ByteArray, value: ByteArray): Map<Int, ByteArray> {
        val descriptors = BerTlv.parseDol(format) ?: return emptyMap()
        val values = linkedMapOf<Int, ByteArray>()
        var offset = 0
        for (descriptor in descriptors) {
            if (descriptor.length <= 0 || offset + descriptor.length > value.size) break
            values[descriptor.tag] = value.copyOfRange(offset, offset + descriptor.length)
            offset += descriptor.length
        }
        return values
    }

    /**
     * Unlike decodeFullTlv it accepts records that parse only in part, and it returns an empty map
     * instead of null on failure.
     */
    fun decodeTagged(record: ByteArray): Map<Int, ByteArray> {
        val tlv = runCatching { BerTlv.parse(record) }.getOrNull() ?: return emptyMap()
        val values = linkedMapOf<Int, ByteArray>()
        for (node in BerTlv.walk(tlv)) {
            if (node.value.isNotEmpty()) values[node.tag] = node.value
        }
        return values
    }

    /**
     * Returns the value of the first node with this tag. When parsing fails or the tag is absent,
     * the input is returned unchanged, so a bare value without its tag header is still accepted.
     */
    private fun unwrap(data: ByteArray, tag: Int): ByteArray? {
        if (data.isEmpty()) return null
        val tlv = runCatching { BerTlv.parse(data) }.getOrNull()
        return tlv?.let { BerTlv.first(it, tag) } ?: data
    }

    /**
     * The date needs six BCD digits from 9A, prefixed with "20". The amount is 9F02, else 9F03,
     * else 0. Stations are looked up only for T_UNION and CITY_UNION with a database. 9C 0x20
     * means TOP_UP, 0x00 or 0x09 means SPEND, and any other value means OTHER. A non-empty
     * cashLabel replaces the default service name. The id joins protocol name, index and raw hex.
     */
    @Throws(IOException::class)
    private fun parseTransaction(
        values: Map<Int, ByteArray>,
        protocol: CardProtocol,
        index: Int,
        raw: ByteArray,
        cashLabel: String,
        db: TransitDatabase?,
        cityCode: String?,
    ): TransactionInfo? {
        if (values.isEmpty()) return null
        val dateBcd = values[0x9A]?.let { Hex.bcd(it) } ?: ""
        val date = if (dateBcd.length == 6) TransitParsing.formatDate("20$dateBcd") else ""
        val time = values[0x9F21]?.let { Hex.bcd(it) }?.let { TransitParsing.formatTime(it) } ?: ""
        val amountFen = values[0x9F02]?.let { Hex.bcdLong(it) }
            ?: values[0x9F03]?.let { Hex.bcdLong(it) }
            ?: 0L
        val transactionType = values[0x9C]?.firstOrNull()?.toInt()?.and(0xFF)
        val merchant = readableText(values[0x9F4E])
        // 9F35 is used only as BCD digits and only when it gives at least six of them.
        val terminal = readableText(values[0x9F1C])
            ?: values[0x9F35]?.let { Hex.bcd(it) }?.takeIf { it.length >= 6 }
        // 9F79：电子现金余额。
        val balance = values[0x9F79]?.let { TransitParsing.emvBalance(it) }
        val cityPrefix = when (protocol) {
            CardProtocol.T_UNION -> "TU"
            CardProtocol.CITY_UNION -> "CU"
            else -> null
        }
        val station = if (cityPrefix != null && db != null) {
            db.resolveStation(cityPrefix, cityCode, listOfNotNull(merchant, terminal))
        } else {
            null
        }
        val city = station?.city
        val line = station?.line
        val stationName = station?.station
        val direction = when (transactionType) {
            0x20 -> TransactionDirection.TOP_UP
            0x00, 0x09 -> TransactionDirection.SPEND
            else -> TransactionDirection.OTHER
        }
        val service = when (direction) {
            TransactionDirection.TOP_UP -> if (cashLabel.isEmpty()) "电子现金退款" else cashLabel
            TransactionDirection.SPEND -> if (cashLabel.isEmpty()) "电子现金消费" else cashLabel
            else -> if (cashLabel.isEmpty()) "电子现金交易" else cashLabel
        }
        // A record is dropped only when date, time, amount and merchant are all absent.
        if (date.isEmpty() && time.isEmpty() && amountFen == 0L && merchant == null) return null
        return TransactionInfo(
            id = "${protocol.name}$index-${Hex.string(raw)}",
            date = date,
            time = time,
            epochMillis = TransitParsing.epoch(date, time),
            amountCents = amountFen,
            direction = direction,
            title = stationName ?: service,
            subtitle = listOfNotNull(line, city, merchant ?: service).joinToString("").ifBlank { "芯片交易日志" },
            terminal = terminal,
            balanceAfterCents = balance,
            protocol = protocol,
            rawHex = Hex.string(raw),
            city = city,
            line = line,
            station = stationName,
        )
    }

    /**
     * Tries ASCII, then GBK, then BCD digits, keeping BCD only when it gives at least four
     * characters. A failed GBK decode becomes an empty string, which isPlainText rejects.
     */
    private fun readableText(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) return null
        val ascii = Hex.ascii(bytes)
        if (isPlainText(ascii)) return ascii
        val gb = runCatching { String(bytes, charset("GBK")) }.getOrDefault("").trim()
        if (isPlainText(gb)) return gb
        val bcd = Hex.bcd(bytes)
        return bcd.takeIf { it.length >= 4 }
    }

    /**
     * A '?' or U+FFFD usually comes from a failed decode, so either one rejects the text, as does
     * blank text.
     */
    private fun isPlainText(text: String): Boolean {
        if (text.isBlank() || text.contains('?') || text.contains('\uFFFD')) return false
        // 只认可打印字符（含汉字），控制字符/DEL 一律视为二进制噪音。
        return text.none { code -> code < 0x20.toChar() || code == 0x7F.toChar() }
    }

    /**
     * SFI candidates in the order readEntry tries them, and the record count from the entry's
     * second byte.
     */
    private data class LogEntry(val sfiCandidates: List<Int>, val count: Int)
    /**
     * length is the sum of the DOL descriptor lengths, checked to lie between 8 and 512.
     */
    private data class LogFormat(val dol: ByteArray, val length: Int)
    private data class DecodedRecord(val values: Map<Int, ByteArray>, val mode: RecordMode)
    /**
     * Which decodeRecord path succeeded; it is read only to choose the missing-format warning.
     */
    private enum class RecordMode { DOL, TAGGED, PBOC_DEFAULT }

    /**
     * Applied by decodeLoose to 45-byte bodies; any descriptor that would run past the body is
     * dropped along with those after it.
     */
    private val PBOC_LOG_FORMAT = Hex.bytes("9A039F21039F02069F03069F1A025F2A029F4E149C019F3602")
}
