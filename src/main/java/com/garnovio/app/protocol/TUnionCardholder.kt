/*
 * Splits a fixed-layout record: bytes 0, 1 and 54 become unsigned ints, bytes 2–21 a name and
 * bytes 22–53 an ID number, each text field ending at the first 0x00 or 0xFF byte; fields beyond
 * shorter input stay null.
 */
package com.garnovio.app.protocol

import java.nio.charset.Charset

object TUnionCardholder {
    data class Info(
        val cardType: Int?,
        val employeeFlag: Int?,
        val name: String?,
        val idNumber: String?,
        val idType: Int?
    )

    fun parse(data: ByteArray): Info? {
        /**
         * Empty input yields null rather than an Info holding only nulls.
         */
        if (data.isEmpty()) return null
        val name = if (data.size > 2) text(data.copyOfRange(2, minOf(22, data.size))) else null
        val idNumber = if (data.size > 22) number(data.copyOfRange(22, minOf(54, data.size))) else null
        return Info(byte(data, 0), byte(data, 1), name, idNumber, byte(data, 54))
    }

    /**
     * Masks to 0..255, so byte -1 reads as 255; a missing index gives null.
     */
    private fun byte(data: ByteArray, index: Int): Int? = data.getOrNull(index)?.toInt()?.and(0xff)

    private fun text(raw: ByteArray): String? {
        val bytes = raw.takeWhile { it.toInt().and(0xff) != 0 && it.toInt().and(0xff) != 0xff }.toByteArray()
        if (bytes.isEmpty()) return null
        // Prefer a clean GBK decoding, otherwise fall back to printable ASCII.
        val gbk = runCatching { String(bytes, Charset.forName("GBK")) }.getOrNull()
            ?.trim('\u0000', ' ', '\u3000') ?: ""
        // A U+FFFD replacement character means some bytes were not valid GBK.
        if (gbk.isNotEmpty() && !gbk.contains('\uFFFD')) return gbk
        return Hex.ascii(bytes).takeIf { it.isNotBlank() && it.all { char -> char.code in 32..126 } }
    }

    private fun number(raw: ByteArray): String? {
        val bytes = raw.takeWhile { it.toInt().and(0xff) != 0 && it.toInt().and(0xff) != 0xff }.toByteArray()
        if (bytes.isEmpty()) return null
        val ascii = String(bytes, Charsets.US_ASCII).trim()
        // ASCII is accepted only when eight or more letters or digits remain after trimming.
        if (ascii.length >= 8 && ascii.all { char -> char.isLetterOrDigit() }) return ascii
        return Hex.bcd(bytes).takeIf { it.length >= 8 } ?: Hex.string(bytes)
    }
}
