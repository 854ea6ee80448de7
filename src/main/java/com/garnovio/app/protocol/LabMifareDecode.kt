package com.garnovio.app.protocol

/** MIFARE Classic data-block decoding helpers. */
object LabMifareDecode {
    /** Valid MIFARE Classic value block: little-endian value, its inverse and a copy, plus address/address inverse. */
    fun valueBlock(data: ByteArray): String? {
        // Any length other than a full 16-byte block yields null, so the fixed offsets below stay
        // in range.
        if (data.size != 16) return null
        val value = littleEndianInt(data, 0)
        val invertedValue = littleEndianInt(data, 4)
        val copy = littleEndianInt(data, 8)
        val address = data[12].toInt() and 0xff
        val invertedAddress = data[13].toInt() and 0xff
        val addressCopy = data[14].toInt() and 0xff
        val invertedAddressCopy = data[15].toInt() and 0xff
        // All five redundancy checks must hold; a single mismatch means the block is not treated
        // as a value block.
        val valid = value.inv() == invertedValue && value == copy &&
            (address xor 0xff) == invertedAddress && address == addressCopy && invertedAddress == invertedAddressCopy
        return if (!valid) null else "值 $value · 地址 $address · 结构有效"
    }

    /** Access bits plus their inverted bits in bytes 6..8 of the sector trailer. */
    fun trailerAccess(data: ByteArray): String? {
        if (data.size != 16) return null
        val b6 = data[6].toInt() and 0xff
        val b7 = data[7].toInt() and 0xff
        val b8 = data[8].toInt() and 0xff
        // Bytes 7 and 8 hold C1, C2 and C3 as nibbles, and the inverted copies sit in byte 6 and
        // the low nibble of byte 7.
        val c1 = b7 ushr 4
        val c2 = b8 and 0x0f
        val c3 = b8 ushr 4
        val valid = (c1 xor (b6 and 0x0f)) == 0xf && (c2 xor (b6 ushr 4)) == 0xf &&
            (c3 xor (b7 and 0x0f)) == 0xf
        // Unlike valueBlock, an inconsistent trailer still returns its raw bytes rather than null.
        if (!valid) return "原始 ${Hex.string(data.copyOfRange(6, 9), true)} · 校验位不一致，按原始字节保留"
        fun bit(v: Int, i: Int) = (v ushr i) and 1
        val blocks = (0..3).map { i ->
            val code = (bit(c1, i) shl 2) or (bit(c2, i) shl 1) or bit(c3, i)
            "块$i ${code.toString(2).padStart(3, '0')}"
        }
        return "${blocks[0]} · ${blocks[1]} · ${blocks[2]} · ${blocks[3]} · 有效"
    }

    /**
     * The caller must ensure offset+3 is in range; masking with 0xff stops sign extension.
     */
    private fun littleEndianInt(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xff) or
            ((data[offset + 1].toInt() and 0xff) shl 8) or
            ((data[offset + 2].toInt() and 0xff) shl 16) or
            ((data[offset + 3].toInt() and 0xff) shl 24)
}
