package com.garnovio.stubs.nfc

/**
 * Byte builders the stand-in cards use to lay out their files: hex, BCD, BER-TLV and fixed-size
 * fields. Helpers for the stand-ins, not stand-ins themselves.
 */
internal object CardBytes {
    fun hex(text: String): ByteArray {
        val clean = text.filterNot { it.isWhitespace() }
        require(clean.length % 2 == 0) { "odd hex: $text" }
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun hexOf(data: ByteArray): String = data.joinToString("") { "%02X".format(it) }

    /** Packed BCD of [digits], padded on the right with F to a whole byte. */
    fun bcd(digits: String): ByteArray = hex(if (digits.length % 2 == 0) digits else digits + "F")

    /** [value] big-endian in [size] bytes. */
    fun number(value: Long, size: Int): ByteArray =
        ByteArray(size) { ((value ushr (8 * (size - 1 - it))) and 0xFF).toByte() }

    /** [text] in ASCII, right-padded with [pad] (or cut) to [size] bytes. */
    fun ascii(text: String, size: Int, pad: Byte = 0x20): ByteArray =
        text.toByteArray(Charsets.US_ASCII).copyOf(size).also { out ->
            for (index in text.length until size) out[index] = pad
        }

    /** Bit fields written most significant bit first, as (value, width) pairs, zero-padded to [size] bytes. */
    fun bits(size: Int, vararg fields: Pair<Long, Int>): ByteArray {
        val out = ByteArray(size)
        var position = 0
        for ((value, width) in fields) {
            for (bit in width - 1 downTo 0) {
                if ((value ushr bit) and 1L == 1L) {
                    out[position / 8] = (out[position / 8].toInt() or (0x80 ushr (position % 8))).toByte()
                }
                position += 1
            }
        }
        return out
    }

    /** Concatenation of [parts], for fixed-layout records. */
    fun join(vararg parts: ByteArray): ByteArray = parts.fold(ByteArray(0)) { acc, part -> acc + part }

    /** One BER-TLV object: [tag] (one to three bytes as written) with the concatenated [values]. */
    fun tlv(tag: Int, vararg values: ByteArray): ByteArray {
        val value = join(*values)
        val tagBytes = when {
            tag > 0xFFFF -> number(tag.toLong(), 3)
            tag > 0xFF -> number(tag.toLong(), 2)
            else -> byteArrayOf(tag.toByte())
        }
        val length = when {
            value.size < 0x80 -> byteArrayOf(value.size.toByte())
            value.size <= 0xFF -> byteArrayOf(0x81.toByte(), value.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (value.size ushr 8).toByte(), value.size.toByte())
        }
        return tagBytes + length + value
    }

    /** The top-level objects of a BER-TLV string as (tag, value) pairs; null when it is malformed. */
    fun parseTlv(data: ByteArray): List<Pair<Int, ByteArray>>? {
        val out = mutableListOf<Pair<Int, ByteArray>>()
        var index = 0
        while (index < data.size) {
            var tag = data[index++].toInt() and 0xFF
            if (tag and 0x1F == 0x1F) {
                do {
                    if (index >= data.size) return null
                    val next = data[index++].toInt() and 0xFF
                    tag = (tag shl 8) or next
                } while (next and 0x80 != 0)
            }
            if (index >= data.size) return null
            var length = data[index++].toInt() and 0xFF
            if (length > 0x80) {
                val count = length and 0x7F
                if (count > 2 || index + count > data.size) return null
                length = 0
                repeat(count) { length = (length shl 8) or (data[index++].toInt() and 0xFF) }
            }
            if (index + length > data.size) return null
            out += tag to data.copyOfRange(index, index + length)
            index += length
        }
        return out
    }

    /** Tag and length pairs of a data object list (PDOL, log format). */
    fun parseDol(dol: ByteArray): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        var index = 0
        while (index < dol.size) {
            var tag = dol[index++].toInt() and 0xFF
            if (tag and 0x1F == 0x1F) {
                do {
                    val next = dol[index++].toInt() and 0xFF
                    tag = (tag shl 8) or next
                } while (next and 0x80 != 0)
            }
            out += tag to (dol[index++].toInt() and 0xFF)
        }
        return out
    }
}
