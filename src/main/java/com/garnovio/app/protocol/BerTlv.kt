package com.garnovio.app.protocol

object BerTlv {

    private const val MAX_DEPTH = 8

    /** Parse a sequence of BER-TLV nodes (handles multi-byte tags/lengths and constructed nodes). */
    fun parse(data: ByteArray): List<TlvNode> {
        val out = mutableListOf<TlvNode>()
        var offset = 0
        while (offset < data.size) {
            // Malformed data stops the scan and keeps the nodes already parsed, so trailing
            // garbage is dropped without an error.
            val (node, next) = parseOne(data, offset, 0) ?: break
            out.add(node)
            offset = next
        }
        return out
    }

    /** Returns (node, nextOffset) or null on malformed data. */
    private fun parseOne(data: ByteArray, start: Int, depth: Int): Pair<TlvNode, Int>? {
        // At least a tag byte and a length byte must remain.
        if (start + 2 > data.size || depth > MAX_DEPTH) return null
        var o = start

        // Tag (one byte, or up to three more if low five bits are 0x1F).
        val b0 = data[o].toInt() and 0xFF
        var tag = b0
        o += 1
        if (b0 and 0x1F == 0x1F) {
            var more: Int
            var guard = 0
            do {
                // The tag is capped at four bytes so it fits in an Int; the loop stops even if the
                // continuation bit is still set.
                if (o >= data.size || guard++ >= 3) break
                more = data[o].toInt() and 0xFF
                tag = (tag shl 8) or more
                o += 1
            } while (more and 0x80 != 0)
        }

        // Length (short form, or long form up to 3 bytes).
        if (o >= data.size) return null
        var len = data[o].toInt() and 0xFF
        o += 1
        if (len < 0x80) {
            // short form
        } else {
            val n = len and 0x7F
            // A length of 0x80 (n = 0) is rejected, and at most three length bytes are allowed, so
            // len stays below 0x1000000 and cannot overflow.
            if (n == 0 || n > 3 || o + n > data.size) return null
            var l = 0
            repeat(n) {
                l = (l shl 8) or (data[o].toInt() and 0xFF)
                o += 1
            }
            len = l
        }
        if (len < 0 || o + len > data.size) return null

        val value = data.copyOfRange(o, o + len)
        val end = o + len
        val constructed = (b0 and 0x20) != 0
        // Children are parsed from the copied value; bad inner data only shortens the child list,
        // and the parent is still returned.
        val children = if (constructed && value.isNotEmpty()) parse(value) else emptyList()
        // raw keeps the tag and length bytes as well as the value.
        val raw = data.copyOfRange(start, end)
        return TlvNode(tag, value, children, raw) to end
    }

    /** Flatten the tree so every nested node is visible to tag lookups. */
    fun walk(nodes: List<TlvNode>): List<TlvNode> {
        val out = mutableListOf<TlvNode>()
        fun visit(list: List<TlvNode>) {
            for (node in list) {
                // Parent comes before children (pre-order), so first() finds the outermost,
                // earliest match.
                out.add(node)
                if (node.children.isNotEmpty()) visit(node.children)
            }
        }
        visit(nodes)
        return out
    }

    /** Map of tag → all values found anywhere in the tree. */
    fun values(nodes: List<TlvNode>): Map<Int, List<ByteArray>> {
        val map = LinkedHashMap<Int, MutableList<ByteArray>>()
        for (node in walk(nodes)) map.getOrPut(node.tag) { mutableListOf() }.add(node.value)
        return map
    }

    /** First value carrying [tag] anywhere in the tree, or null. */
    fun first(nodes: List<TlvNode>, tag: Int): ByteArray? =
        walk(nodes).firstOrNull { it.tag == tag }?.value

    fun firstText(nodes: List<TlvNode>, tag: Int): String? {
        val value = first(nodes, tag) ?: return null
        val bcd = Hex.bcdOrNull(value)
        if (bcd != null && bcd.length >= 2) return bcd
        return Hex.ascii(value).ifBlank { null }
    }

    fun firstHex(nodes: List<TlvNode>, tag: Int): String? = first(nodes, tag)?.let { Hex.string(it) }

    // ---- Data objects ----

    /** Parse a DOL: a sequence of (tag, length) pairs, both in BER-TLV tag/length encoding. */
    fun parseDol(data: ByteArray): List<DolEntry>? {
        val out = mutableListOf<DolEntry>()
        var o = 0
        // This is where each entry's data starts in the value; for example, 9F02 with length 6
        // then 5F2A with length 2 gives offsets 0 and 6.
        var offset = 0
        while (o < data.size) {
            val b0 = data[o].toInt() and 0xFF
            var tag = b0
            o += 1
            if (b0 and 0x1F == 0x1F) {
                var more: Int
                do {
                    if (o >= data.size) return null
                    more = data[o].toInt() and 0xFF
                    tag = (tag shl 8) or more
                    o += 1
                } while (more and 0x80 != 0)
            }
            if (o >= data.size) return null
            val len = data[o].toInt() and 0xFF
            o += 1
            if (len > 0x7F) return null   // DOL lengths are expected to be short form
            out.add(DolEntry(tag, len, offset))
            offset += len
        }
        // An empty DOL yields null, not an empty list.
        return out.ifEmpty { null }
    }

    /**
     * Decode [value] against the DOL [format], returning tag → value.
     * Returns null if the concatenated lengths don't match the value length.
     */
    fun decodeDol(format: ByteArray, value: ByteArray): Map<Int, ByteArray>? {
        val entries = parseDol(format) ?: return null
        val expected = entries.sumOf { it.length }
        // The lengths must add up to exactly the value size.
        if (expected != value.size) return null
        return LinkedHashMap<Int, ByteArray>().apply {
            for (entry in entries) {
                if (entry.offset + entry.length > value.size) return null
                put(entry.tag, value.copyOfRange(entry.offset, entry.offset + entry.length))
            }
        }
    }

    fun tagString(tag: Int): String = when {
        tag <= 0xFF -> "%02X".format(tag)
        tag <= 0xFFFF -> "%04X".format(tag)
        tag <= 0xFFFFFF -> "%06X".format(tag)
        else -> "%08X".format(tag)
    }
}
