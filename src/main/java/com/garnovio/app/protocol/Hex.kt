package com.garnovio.app.protocol

import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * Conversion and formatting helpers for card data.
 */
object Hex {

    private val HEX = "0123456789ABCDEF".toCharArray()

    /** "4F 00 9A" / "4F:00:9A" / "4F009A" -> ByteArray */
    fun bytes(value: String): ByteArray {
        // Spaces, colons and dashes are dropped first, so "4F:00:9A" and "4F 00 9A" both give
        // three bytes.
        val clean = value.filterNot { it.isWhitespace() || it == ':' || it == '-' }
        require(clean.length % 2 == 0) { "hex length must be even" }
        return ByteArray(clean.length / 2) {
            // Character.digit returns -1 for a non-hex character, which the check below rejects;
            // lowercase a-f is accepted.
            val hi = Character.digit(clean[it * 2], 16)
            val lo = Character.digit(clean[it * 2 + 1], 16)
            require(hi >= 0 && lo >= 0) { "invalid hex" }
            ((hi shl 4) or lo).toByte()
        }
    }

    /** ByteArray -> uppercase hex, space=true gives "4F 00 9A" */
    fun string(data: ByteArray, space: Boolean = false): String {
        // Sized for two characters per byte plus one separator each, e.g. 3 bytes with spaces
        // reserve 9 for "4F 00 9A".
        val sb = StringBuilder(data.size * 2 + (if (space) data.size else 0))
        data.forEachIndexed { i, b ->
            val v = b.toInt() and 0xFF
            if (space && i > 0) sb.append(' ')
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * Packed BCD: two decimal digits per byte. Returns empty string if any nibble is A-F.
     */
    fun bcd(data: ByteArray): String {
        val sb = StringBuilder(data.size * 2)
        for (b in data) {
            // The mask undoes sign extension, e.g. 0x9A becomes -102 as an Int, and the mask keeps
            // 9 as the high digit.
            val hi = (b.toInt() ushr 4) and 0xF
            val lo = b.toInt() and 0xF
            // An empty result therefore means either no input bytes or a non-BCD nibble, and
            // bcdLong turns both into null.
            if (hi > 9 || lo > 9) return ""
            sb.append(hi).append(lo)
        }
        return sb.toString()
    }

    /**
     * Like [bcd], but returns null instead of an empty string for non-BCD data.
     */
    fun bcdOrNull(data: ByteArray): String? = bcd(data).ifEmpty { null }

    /** BCD digit string -> Long, or null for non-BCD data. */
    fun bcdLong(data: ByteArray): Long? = bcd(data).toLongOrNull()

    /** Big-endian unsigned integer. */
    fun long(data: ByteArray): Long = data.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    /** Big-endian unsigned integer, truncated to Int. */
    fun int(data: ByteArray): Int = long(data).toInt()

    /**
     * Signum 1 reads the bytes as unsigned and of any length, so FF gives "255", not "-1".
     */
    fun decimal(data: ByteArray): String = BigInteger(1, data).toString()

    /** Returns a copy with the byte order reversed. */
    fun reversed(data: ByteArray): ByteArray = data.reversedArray()

    /**
     * Decode as US-ASCII, stripping trailing NUL/space padding and surrounding whitespace.
     */
    fun ascii(data: ByteArray): String {
        // Only NUL and space padding are cut from the end before the general trim.
        return data.toString(Charsets.US_ASCII).trimEnd('\u0000', ' ').trim()
    }

    /** Unsigned value of a byte (0-255). */
    fun unsignedByte(b: Byte): Int = b.toInt() and 0xFF

    /**
     * Parse a date from its digits: 8 digits ("20260130"), 6 digits ("260130") or 4 digits.
     * Returns LocalDate for years 1990 to 2099; otherwise returns null.
     */
    fun parseDate(raw: String?): LocalDate? {
        raw ?: return null
        val clean = raw.filter { it.isDigit() }
        val candidates = when (clean.length) {
            8 -> listOf(clean)
            // "260130" is first read as "20260130".
            6 -> listOf("20$clean", clean)
            4 -> listOf("20$clean")
            else -> return null
        }
        for (c in candidates) {
            val d = runCatching {
                // Strict resolving rejects impossible dates such as Feb 30; "uuuu" is used because
                // strict "yyyy" would also need an era.
                LocalDate.parse(c, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT))
            }.getOrNull() ?: continue
            // A candidate outside the year window falls through to the next one instead of being
            // returned.
            if (d.year in 1990..2099) return d
        }
        return null
    }

    /** Combine date + time fields into a LocalDateTime; returns date at 00:00 when the time field is invalid. */
    fun parseDateTime(date: String?, time: String?): LocalDateTime? {
        val d = parseDate(date) ?: return null
        val t = (time ?: "").filter { it.isDigit() }
        if (t.length < 4) return d.atStartOfDay()
        val hh = t.substring(0, 2).toIntOrNull() ?: return d.atStartOfDay()
        val mm = t.substring(2, 4).toIntOrNull() ?: return d.atStartOfDay()
        // Seconds are optional, so "1430" gives 14:30:00.
        val ss = if (t.length >= 6) t.substring(4, 6).toIntOrNull() ?: 0 else 0
        // An out-of-range time such as "2460" keeps the date but falls back to midnight.
        if (hh !in 0..23 || mm !in 0..59 || ss !in 0..59) return d.atStartOfDay()
        return d.atTime(hh, mm, ss)
    }

    /** "2026-01-30" (ISO) */
    fun isoDate(date: LocalDate?): String? =
        date?.format(DateTimeFormatter.ISO_LOCAL_DATE)

    /** Raw date string -> "2026.01.30"; returns the original string (or null if blank) when parsing fails. */
    fun prettyDate(raw: String?): String? {
        val d = parseDate(raw) ?: return raw?.takeIf { it.isNotBlank() }
        return d.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
    }

    /** epoch millis -> "2026.01.30 14:30:00" (system local time) */
    fun prettyDateTime(epochMillis: Long?): String? {
        epochMillis ?: return null
        // The output depends on the device's current time zone.
        return Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"))
    }

    /**
     * Mask a number, keeping only a few leading and trailing characters depending on its length.
     * Letters, digits and already-present * are kept; everything else is dropped.
     */
    fun maskNumber(number: String): String {
        // Example: "6222 0212 3456 7890" cleans to 16 characters and gives "622202 **** 7890".
        val clean = number.filter { it.isLetterOrDigit() || it == '*' }
        return when {
            clean.length <= 4 -> clean
            clean.length <= 8 -> clean.take(2) + " **** " + clean.takeLast(2)
            clean.length <= 12 -> clean.take(4) + " **** " + clean.takeLast(4)
            // longer than 12: first 6 before ****, last 4 at the end
            else -> clean.take(6) + " **** " + clean.takeLast(4)
        }
    }

    /** Build a masked number from a leading part and a trailing part. */
    fun maskPanTail(bin: String, tail: String): String = "$bin **** $tail"

    /** Minor units (cents) -> "¥123.45"; unknown 3-letter currencies are prefixed with their code. */
    fun money(cents: Long?, currency: String = "CNY"): String {
        cents ?: return "—"
        // An unknown three-letter code is used as given, without uppercasing; other lengths get no
        // prefix.
        val sym = when (currency.uppercase()) {
            "CNY", "RMB", "JPY" -> "¥"
            "USD" -> "$"
            "EUR" -> "€"
            "HKD" -> "HK$"
            "GBP" -> "£"
            "KRW" -> "₩"
            "TWD" -> "NT$"
            "SGD" -> "S$"
            "MOP" -> "MOP "
            else -> if (currency.length == 3) "$currency " else ""
        }
        // The sign goes after the symbol, so -12345 in CNY gives "¥-123.45".
        val neg = if (cents < 0) "-" else ""
        val abs = kotlin.math.abs(cents)
        // JPY and KRW drop the fraction, so 12345 gives "¥123".
        val body = if (currency.uppercase() == "JPY" || currency.uppercase() == "KRW") {
            String.format(Locale.US, "%,d", abs / 100)
        } else {
            String.format(Locale.US, "%,.2f", abs / 100.0)
        }
        return "$sym$neg$body"
    }

    /** Plain number (no symbol, fixed two decimal places). */
    fun moneyPlain(cents: Long): String = String.format(Locale.US, "%.2f", cents / 100.0)

    /** Strip non-digits and take the final four; null if fewer than four digits. */
    fun last4(number: String?): String? =
        number?.filter { it.isDigit() }?.takeLast(4)?.takeIf { it.length >= 4 }
}
