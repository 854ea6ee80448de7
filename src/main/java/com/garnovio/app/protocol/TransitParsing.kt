/*
 * Turns raw transit-card NFC record bytes into TransactionInfo entries with display text. Fare and
 * journey records are parsed separately, each by reading fixed byte offsets and resolving city,
 * line and station through an optional TransitDatabase. With a null database, the text falls back
 * to generic kinds and terminal codes. Parsed journeys can be passed to parseFareRecord keyed by
 * terminal so a fare borrows their location. mergeJourneysAndFares later folds exit journeys into
 * fares, matching on date, terminal or amount within a 240-second window, and relies on the date
 * and time helpers producing comparable strings.
 */
package com.garnovio.app.protocol

import com.garnovio.app.data.TransitDatabase
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.TransactionMode

/** Pure-function parsers for transit-card NFC records. No Android dependencies. */
object TransitParsing {

    /**
     * Reads the last four bytes through Hex.long, so a longer record keeps its balance at the
     * tail; input shorter than four bytes gives null.
     */
    fun parseWalletBalance(data: ByteArray): Long? {
        if (data.size < 4) return null
        val tail = data.copyOfRange(data.size - 4, data.size)
        val value = Hex.long(tail)
        // When the top bit is set, a magnitude up to 1,000,000 is taken as positive, dropping the
        // flag, and a larger one is read as two's complement. For example, 0x80000005 gives 5 and
        // 0xFFFFFFFE gives -2.
        return if ((value and 0x80000000L) != 0L) {
            val magnitude = value and 0x7FFFFFFFL
            if (magnitude > 1_000_000) value - 0x100000000L else magnitude
        } else value
    }

    /** Decode a 4-, 6- or 8-byte EMV amount field, normalised to 2 decimal places. */
    fun emvBalance(value: ByteArray?, exponent: Int = 2): Long? {
        if (value == null) return null
        val raw = when (value.size) {
            4 -> Hex.long(value)
            6 -> Hex.bcdLong(value)
            // Only the last four of eight bytes are decoded; the first four are ignored.
            8 -> Hex.long(value.copyOfRange(4, 8))
            else -> null
        } ?: return null
        // The exponent is clamped to 0..3 and the amount is rescaled to two decimals. Exponent 0
        // multiplies by 100, exponent 2 leaves raw unchanged, and exponent 3 divides by 10 with
        // truncation, so 1234 becomes 123.
        val factor = (2 - exponent.coerceIn(0, 3))
        return when {
            factor >= 0 -> (0 until factor).fold(raw) { acc, _ -> acc * 10 }
            else -> (0 until -factor).fold(1L) { acc, _ -> acc * 10 }.let { raw / it }
        }
    }

    /**
     * Returns an empty string instead of throwing on an empty or out-of-bounds range; callers
     * treat blank as "no BCD value".
     */
    fun bcd(data: ByteArray, start: Int, end: Int): String =
        if (start < 0 || end > data.size || start >= end) "" else Hex.bcd(data.copyOfRange(start, end))

    /**
     * Layout read here: bytes 5..8 hold the amount, byte 9 the type code, 10..15 the terminal,
     * 16..19 the BCD date and 20..22 the BCD time, so at least 23 bytes are required.
     */
    fun parseFareRecord(
        data: ByteArray,
        protocol: CardProtocol,
        sfi: Int,
        index: Int,
        cardCityCode: String?,
        db: TransitDatabase?,
        journeyByTerminal: Map<String, TransactionInfo> = emptyMap(),
    ): TransactionInfo? {
        if (data.size < 23) return null
        // An all-zero record is treated as an empty slot and yields no transaction.
        if (data.all { it.toInt() == 0 }) return null

        val amount = Hex.long(data.copyOfRange(5, 9))
        val typeCode = data[9].toInt() and 0xFF
        val terminalBcd = bcd(data, 10, 16)
        val terminalHex = Hex.string(data.copyOfRange(10, 16))
        // If the terminal bytes decode to blank BCD, the hex form is used so that lookups and the
        // journey map still have a key.
        val terminal = terminalBcd.ifBlank { terminalHex }
        val date = formatDate(bcd(data, 16, 20))
        val time = formatTime(bcd(data, 20, 23))
        val raw = Hex.string(data)
        val standard = if (protocol == CardProtocol.T_UNION) "TU" else "CU"

        // For CITY_UNION, the first four terminal digits win when the database knows them under
        // "CU"; otherwise the card's city is used. Other protocols prefer the card's city and only
        // fall back to a terminal prefix known under "TU".
        val cityCode = when (protocol) {
            CardProtocol.CITY_UNION -> {
                val fromTerminal = terminalBcd.take(4)
                if (fromTerminal.length == 4 && db?.isKnownCity("CU", fromTerminal) == true)
                    fromTerminal else cardCityCode
            }
            else -> {
                cardCityCode ?: terminalBcd.take(4).takeIf { it.length == 4 && db?.isKnownCity("TU", it) == true }
            }
        }

        // A journey shares this fare's location only if it is T_UNION and on the same date within
        // 240 seconds. When one matches, the database station lookup is skipped entirely.
        val journeyCandidate = journeyByTerminal[terminal]
            ?.takeIf { it.protocol == CardProtocol.T_UNION && pairsWithJourney(it, date, time) }
        val station = if (journeyCandidate == null) {
            db?.resolveStation(
                standard = standard, cityCode = cityCode,
                rawCandidates = listOf(terminalBcd, terminalHex),
                terminal = terminal,
            )
        } else null
        // Order of preference is database station, then paired journey, then the city name for the
        // resolved code.
        val resolvedCity = station?.city ?: journeyCandidate?.city
            ?: db?.cityName(if (protocol == CardProtocol.T_UNION) "TU" else "CU", cityCode)
        val resolvedLine = station?.line ?: journeyCandidate?.line
        val resolvedStation = (station?.station ?: journeyCandidate?.station)?.takeIf { it.isNotBlank() }

        // SFI 0x1A forces top-up regardless of the type byte; unrecognised type codes become
        // OTHER.
        val direction = when {
            sfi == 0x1A || typeCode == 0x02 -> TransactionDirection.TOP_UP
            typeCode == 0x06 || typeCode == 0x09 -> TransactionDirection.SPEND
            else -> TransactionDirection.OTHER
        }
        val kind = station?.type?.takeIf { it.isNotBlank() } ?: journeyKindName(journeyCandidate)
        // Top-ups always get the fixed top-up title, even when a station resolved; otherwise the
        // station name, then kind, then a generic label is used.
        val title = when {
            direction == TransactionDirection.TOP_UP -> "充值"
            !resolvedStation.isNullOrBlank() -> resolvedStation
            !kind.isNullOrBlank() -> "$kind 消费"
            else -> "公共交通消费"
        }
        // The kind and terminal parts are added only when no line is known, so a resolved line
        // keeps the subtitle short.
        val subtitle = when (direction) {
            TransactionDirection.TOP_UP -> listOfNotNull(resolvedCity, "电子钱包充值").joinToString(" · ")
            else -> listOfNotNull(
                resolvedLine, resolvedCity,
                (kind ?: "公共交通").takeIf { resolvedLine == null && resolvedCity != null },
                ("终端 $terminal").takeIf { resolvedLine == null && terminal.isNotBlank() },
            ).joinToString(" · ").ifBlank { terminal.takeIf { it.isNotBlank() }?.let { "终端 $it" } ?: "" }
        }
        // Including SFI, index and raw hex keeps identical records read from different slots
        // distinct.
        val id = "${protocol.name}-$sfi-$index-$raw"
        val mode = if (direction == TransactionDirection.TOP_UP) TransactionMode.TOP_UP
                   else modeFor(station?.type ?: journeyKindName(journeyCandidate))

        // Fare records carry no balance here; mergeJourneysAndFares fills it from a matched
        // journey.
        return TransactionInfo(
            id = id, date = date, time = time, epochMillis = epoch(date, time),
            amountCents = amount,
            direction = direction,
            mode = mode,
            title = title,
            subtitle = subtitle.ifBlank { null },
            city = resolvedCity, line = resolvedLine, station = resolvedStation, terminal = terminal,
            balanceAfterCents = null,
            protocol = protocol, rawHex = raw
        )
    }

    /**
     * Layout read here: byte 0 is the type, 3..8 the terminal, 9 the subtype, 10..16 a
     * station/line code, 17..20 the amount, 21..24 the balance after, and 25..31 a 14-digit BCD
     * timestamp.
     */
    fun parseJourneyRecord(
        data: ByteArray, db: TransitDatabase?, index: Int = 0, cardCityCode: String? = null,
    ): TransactionInfo? {
        if (data.size < 32) return null
        if (data.all { it.toInt() == 0 }) return null

        val typeCode = data[0].toInt() and 0xFF
        val subtype = data[9].toInt() and 0xFF
        val terminalBcd = bcd(data, 3, 9)
        val terminal = terminalBcd.ifBlank { Hex.string(data.copyOfRange(3, 9)) }
        // City precedence is a usage city found past byte 32, then a known terminal prefix, then
        // the card's city.
        val usageCity = journeyUsageCity(data, db)
        val cityCode = usageCity ?: terminal.take(4).takeIf { db?.isKnownCity("TU", it) == true } ?: cardCityCode
        val candidate = Hex.string(data.copyOfRange(10, 17))
        val station = db?.resolveStation(
            standard = "TU", cityCode = cityCode,
            rawCandidates = listOf(candidate, terminal),
            preferredTypes = preferredTypesForSubtype(subtype),
            codeField = candidate, terminal = terminal,
        )
        val resolvedLine = station?.line?.takeIf { it.isNotBlank() }
        // A line number is taken from bytes 10..11 only for the bus subtypes, and a zero value is
        // discarded.
        val lineNumber = when (subtype) {
            0x02, 0x13 -> if (data.size >= 12) {
                Hex.decimal(data.copyOfRange(10, 12)).takeIf { it != "0" }
            } else null
            else -> null
        }
        // With no resolved line, the raw card code is shown as a hint so the record stays
        // identifiable; an all-zero code prefix is suppressed.
        val lineNote = when {
            resolvedLine == null && lineNumber != null -> "卡内线路码 $lineNumber"
            resolvedLine == null && lineNumber == null ->
                candidate.take(4).takeIf { it != "0000" }?.let { "线路/站点码 $it" }
            // Only annotate the card's line code when it disagrees with the resolved line name.
            resolvedLine != null && lineNumber != null && !lineNumberMatches(resolvedLine, lineNumber) ->
                "卡内线路码 $lineNumber"
            else -> null
        }
        val direction = when (typeCode) {
            1, 3 -> TransactionDirection.ENTRY
            2, 4 -> TransactionDirection.EXIT
            else -> TransactionDirection.OTHER
        }
        val kind = station?.type ?: when (subtype) {
            1 -> "地铁"; 2, 0x13 -> "公交"; else -> "公共交通"
        }
        val action = when (direction) {
            TransactionDirection.ENTRY -> "进站"
            TransactionDirection.EXIT -> "出站"
            else -> "乘车"
        }
        val title = station?.station?.takeIf { it.isNotBlank() } ?: "$kind $action"
        // Unlike fare parsing, the database city name takes priority over the station's own city
        // here.
        val resolvedCity = db?.cityName("TU", cityCode) ?: station?.city
        val subtitle = listOfNotNull(resolvedLine, lineNote, resolvedCity, action).joinToString(" · ")
        // The first eight digits form the date and the last six the time; a short or invalid
        // timestamp yields blank strings and a null epoch.
        val timestamp = bcd(data, 25, 32)
        val date = formatDate(timestamp.take(8))
        val time = formatTime(timestamp.takeLast(6))
        val id = "T_UNION-1E-$index-${Hex.string(data)}"

        return TransactionInfo(
            id = id, date = date, time = time, epochMillis = epoch(date, time),
            amountCents = Hex.long(data.copyOfRange(17, 21)), balanceAfterCents = Hex.long(data.copyOfRange(21, 25)),
            direction = direction,
            mode = modeFor(kind),
            title = title,
            subtitle = subtitle.ifBlank { null },
            city = resolvedCity,
            line = resolvedLine, station = station?.station?.takeIf { it.isNotBlank() },
            terminal = terminal, protocol = CardProtocol.T_UNION, rawHex = Hex.string(data)
        )
    }

    /**
     * Builds a one-line field dump for display or logging. It accepts records from 10 bytes and
     * clamps the slices, and unlike parseJourneyRecord it keeps a zero line number.
     */
    fun journeyRecordFields(data: ByteArray): String {
        if (data.size < 10) return ""
        val typeCode = data[0].toInt() and 0xFF
        val subtype = data[9].toInt() and 0xFF
        val terminalBcd = bcd(data, 3, 9)
        val terminal = terminalBcd.ifBlank { Hex.string(data.copyOfRange(3, minOf(9, data.size))) }
        val candidate = Hex.string(data.copyOfRange(10, minOf(17, data.size)))
        val lineNumber = if (subtype == 0x02 || subtype == 0x13) {
            if (data.size >= 12) Hex.decimal(data.copyOfRange(10, 12)) else null
        } else null

        return buildString {
            append("类型=").append(String.format("%02X", typeCode))
            append(" 终端=").append(terminal)
            append(" 子类型=").append(String.format("%02X", subtype))
            append(" 编码=").append(candidate)
            lineNumber?.let { append(" 线路号=").append(it) }
        }
    }

    /** Checks whether the digits in the resolved line name equal the card's line code,
     *  ignoring leading zeros on both sides. */
    private fun lineNumberMatches(lineName: String, lineDigits: String): Boolean {
        // For example, name "3号线" against "003" compares "3" with "3" and matches; a name with no
        // digits becomes "0".
        val left = lineName.filter(Char::isDigit).trimStart('0').ifEmpty { "0" }
        val right = lineDigits.trimStart('0').ifEmpty { "0" }
        return left == right
    }

    /**
     * Scans two-byte BCD pairs from offset 32 to the end and returns the first non-zero four-digit
     * code the database knows under "TU". A 36-byte record checks offsets 32 and 34.
     */
    fun journeyUsageCity(data: ByteArray, db: TransitDatabase?): String? {
        if (db == null || data.size < 34) return null
        var offset = 32
        while (offset + 2 <= data.size) {
            val city = bcd(data, offset, offset + 2)
            if (city.length == 4 && city != "0000" && db.isKnownCity("TU", city)) return city
            offset += 2
        }
        return null
    }

    /**
     * These sets are passed to resolveStation as preferred station types; other subtypes give no
     * preference.
     */
    fun preferredTypesForSubtype(subtype: Int): Set<String> = when (subtype) {
        0x01 -> setOf("地铁", "城际", "铁路", "轻轨", "快轨", "磁浮", "有轨电车")
        0x02, 0x13 -> setOf("公交", "BRT", "bus", "定制公交")
        else -> emptySet()
    }

    /**
     * Each fare, in order, takes the nearest remaining EXIT or OTHER journey on the same date that
     * shares its terminal or a positive equal amount and lies within 240 seconds. Unknown times
     * always pass the window check. For a fare at 08:30:00, exits at 08:28:30 and 08:33:30 are 90
     * and 210 seconds away, so the first is chosen.
     */
    fun mergeJourneysAndFares(journeys: List<TransactionInfo>, fares: List<TransactionInfo>): List<TransactionInfo> {
        if (journeys.isEmpty()) return fares
        if (fares.isEmpty()) return journeys

        val pool = journeys.toMutableList()
        // Rebuild fares with the pool; consume matched pool entries.
        val result = fares.map { fare ->
            val fareSeconds = seconds(fare.time)
            pool.filter { j -> (j.direction == TransactionDirection.EXIT || j.direction == TransactionDirection.OTHER) }
                .filter { j -> j.date == fare.date }
                .filter { j ->
                    j.terminal == fare.terminal || (j.amountCents > 0 && j.amountCents == fare.amountCents)
                }
                .filter { j ->
                    if (fareSeconds < 0 || seconds(j.time) < 0) true
                    else kotlin.math.abs(seconds(j.time) - fareSeconds) <= 240
                }
                .minByOrNull { j -> kotlin.math.abs(seconds(j.time) - fareSeconds) }
                ?.also { pool.remove(it) }
                ?.let { j ->
                    val action = if (j.direction == TransactionDirection.EXIT) "出站" else "乘车"
                    // Carries the card line-code hint over from the journey subtitle so it
                    // survives the rebuild.
                    val confidenceNote = j.subtitle?.split(" · ")
                        ?.firstOrNull { it.startsWith("卡内线路码") || it.startsWith("线路/站点码") }
                    val line = listOfNotNull(j.line?.takeIf { it.isNotBlank() }, confidenceNote)
                        .distinct()
                        .joinToString(" · ")
                        .takeIf { it.isNotBlank() }
                    val subtitle = listOfNotNull(line, j.city, action).joinToString(" · ").ifBlank { fare.subtitle }
                    // The fare keeps its id, amount, direction, date, time and terminal, and takes
                    // location, mode and balance from the journey.
                    fare.copy(
                        title = j.title, subtitle = subtitle, city = j.city, line = j.line, station = j.station,
                        terminal = fare.terminal, mode = j.mode, balanceAfterCents = j.balanceAfterCents,
                    )
                } ?: fare
        }
        // Unmatched journeys, including every ENTRY, are appended after the fares; the list is not
        // re-sorted.
        return result + pool
    }

    /**
     * Accepts separators but requires exactly eight digits; any parse failure yields an empty
     * string rather than null.
     */
    fun formatDate(raw: String?): String {
        val digits = raw.orEmpty().filter { it.isDigit() }
        if (digits.length != 8) return ""
        return Hex.parseDate(digits)?.format(DATE_FORMAT) ?: ""
    }

    fun formatTime(raw: String?): String {
        val digits = raw.orEmpty().filter { it.isDigit() }
        if (digits.length != 6) return ""
        val h = digits.substring(0, 2).toIntOrNull() ?: return ""
        val m = digits.substring(2, 4).toIntOrNull() ?: return ""
        val s = digits.substring(4, 6).toIntOrNull() ?: return ""
        // Out-of-range parts blank the time, so "235960" gives "".
        if (h !in 0..23 || m !in 0..59 || s !in 0..59) return ""
        return "%02d:%02d:%02d".format(h, m, s)
    }

    /**
     * Uses the device's default time zone, so the same record gives different millis on
     * differently zoned devices; a failed parse gives null.
     */
    fun epoch(date: String, time: String): Long? =
        Hex.parseDateTime(date, time)
            ?.atZone(java.time.ZoneId.systemDefault())
            ?.toInstant()?.toEpochMilli()

    /**
     * Maps a journey's mode back to a kind name that modeFor recognises, so a fare borrowing a
     * journey ends up with the same mode.
     */
    private fun journeyKindName(journey: TransactionInfo?): String? = when (journey?.mode) {
        TransactionMode.METRO -> "地铁"
        TransactionMode.BUS -> "公交"
        TransactionMode.FERRY -> "轮渡"
        TransactionMode.TAXI -> "出租"
        else -> null
    }

    /**
     * A blank fare date skips the date check, and unknown times are accepted. Otherwise the
     * 240-second window matches the one used in mergeJourneysAndFares.
     */
    private fun pairsWithJourney(journey: TransactionInfo, date: String, time: String): Boolean {
        if (date.isNotBlank() && journey.date != date) return false
        val fareSeconds = seconds(time)
        val journeySeconds = seconds(journey.time)
        if (fareSeconds < 0 || journeySeconds < 0) return true
        return kotlin.math.abs(fareSeconds - journeySeconds) <= 240
    }

    /**
     * The first matching branch wins, so a type naming both rail and bus maps to METRO. Only "BRT"
     * is compared case-insensitively.
     */
    private fun modeFor(type: String?): TransactionMode {
        val t = type.orEmpty()
        return when {
            t.contains("地铁") || t.contains("轨道") || t.contains("轻轨") ||
                t.contains("城际") || t.contains("铁路") -> TransactionMode.METRO
            t.contains("公交") || t.contains("BRT", ignoreCase = true) -> TransactionMode.BUS
            t.contains("轮渡") || t.contains("水运") -> TransactionMode.FERRY
            t.contains("出租") -> TransactionMode.TAXI
            t.contains("充值") -> TransactionMode.TOP_UP
            t.contains("消费") -> TransactionMode.RETAIL
            else -> TransactionMode.OTHER
        }
    }

    /**
     * Returns -1 when hours or minutes cannot be read, and seconds default to 0. For example,
     * "08:30" gives 30600.
     */
    private fun seconds(time: String): Int {
        val digits = time.filter(Char::isDigit)
        if (digits.length < 4) return -1
        val h = digits.substring(0, 2).toIntOrNull() ?: return -1
        val m = digits.substring(2, 4).toIntOrNull() ?: return -1
        val s = if (digits.length >= 6) digits.substring(4, 6).toIntOrNull() ?: 0 else 0
        return h * 3600 + m * 60 + s
    }

    /**
     * The output of formatDate is compared by plain string equality when pairing, so both record
     * types must share this pattern.
     */
    private val DATE_FORMAT = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
}
