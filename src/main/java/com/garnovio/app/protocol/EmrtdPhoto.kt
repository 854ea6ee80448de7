/*
 * Finds the largest embedded portrait image in a document file's bytes, and names an image's
 * format from its leading signature. `extract` gathers candidate byte ranges and passes each to
 * `collectImages`. That method tries `imageAt` at every offset. `imageAt` recognises a JPEG, PNG,
 * JPEG 2000 or BMP start and works out where that image ends, using `jp2End`, `j2kEnd` or the BMP
 * size field. It returns the image plus the offset just past it, so scanning resumes there. The
 * object holds no mutable state.
 */
package com.garnovio.app.protocol

object EmrtdPhoto {

    data class PhotoImage(
        val bytes: ByteArray,
        val format: String
    )

    /**
     * Minimum total byte length accepted for JPEG, JPEG 2000 and BMP matches; the PNG branch does
     * not check it.
     */
    private const val MIN_IMAGE = 128
    private val JPEG_SOI = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val JPEG_EOI = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A
    )
    private val PNG_IEND = byteArrayOf(
        'I'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'D'.code.toByte(),
        0xAE.toByte(), 0x42, 0x60, 0x82.toByte()
    )
    private val JP2_SIGNATURE = byteArrayOf(
        0x00, 0x00, 0x00, 0x0C,
        'j'.code.toByte(), 'P'.code.toByte(), ' '.code.toByte(), ' '.code.toByte(),
        0x0D, 0x0A, 0x87.toByte(), 0x0A
    )
    private val J2K_SIGNATURE = byteArrayOf(
        0xFF.toByte(), 0x4F.toByte(), 0xFF.toByte(), 0x51.toByte()
    )
    private val BMP_SIGNATURE = byteArrayOf('B'.code.toByte(), 'M'.code.toByte())

    /** 返回字节数最大的一张持证人照片，找不到时返回 null。 */
    fun extract(file: ByteArray): PhotoImage? {
        val candidates = mutableListOf<ByteArray>()
        // A parse failure yields null here, so the raw file is still scanned below.
        runCatching { BerTlv.parse(file) }.getOrNull()?.let { nodes ->
            BerTlv.walk(nodes).forEach { node ->
                if ((node.tag == 0x5F2E || node.tag == 0x7F2E) && node.value.size > 256) {
                    candidates += node.value
                }
            }
        }
        // The whole file is always scanned as well, so an image inside a tag may be found twice;
        // `maxByOrNull` only keeps the largest, so duplicates do not change the result.
        candidates += file
        return candidates
            .flatMap(::collectImages)
            .maxByOrNull { it.bytes.size }
    }

    /**
     * Only offset 0 is checked; anything unmatched yields the "未知格式" label.
     */
    fun format(image: ByteArray): String = when {
        startsWith(image, JPEG_SOI) -> "JPEG"
        startsWith(image, PNG_SIGNATURE) -> "PNG"
        startsWith(image, JP2_SIGNATURE) || startsWith(image, J2K_SIGNATURE) -> "JPEG 2000"
        startsWith(image, BMP_SIGNATURE) -> "BMP"
        else -> "未知格式"
    }

    /**
     * Scans every offset in turn and collects each image found, including several in one buffer.
     */
    private fun collectImages(data: ByteArray): List<PhotoImage> {
        val images = mutableListOf<PhotoImage>()
        var index = 0
        while (index < data.size) {
            val candidate = imageAt(data, index)
            if (candidate == null) {
                index += 1
            } else {
                images += candidate.first
                // Jumps past the matched image, e.g. a JPEG at 10 ending at 500 resumes at 500;
                // `maxOf` guarantees forward progress.
                index = maxOf(candidate.second, index + 1)
            }
        }
        return images
    }

    private fun imageAt(data: ByteArray, index: Int): Pair<PhotoImage, Int>? {
        when {
            startsWith(data, JPEG_SOI, index) -> {
                val end = indexOf(data, JPEG_EOI, index + JPEG_SOI.size)
                // Uses the first end marker after the header; e.g. start 0 and marker at 100 gives
                // length 102, which is rejected as under 128.
                if (end < 0 || end + JPEG_EOI.size - index < MIN_IMAGE) return null
                val next = end + JPEG_EOI.size
                return PhotoImage(data.copyOfRange(index, next), "JPEG") to next
            }
            startsWith(data, PNG_SIGNATURE, index) -> {
                val end = indexOf(data, PNG_IEND, index + PNG_SIGNATURE.size)
                // PNG needs only its IEND marker to be found.
                if (end < 0) return null
                val next = end + PNG_IEND.size
                return PhotoImage(data.copyOfRange(index, next), "PNG") to next
            }
            startsWith(data, JP2_SIGNATURE, index) -> {
                val next = jp2End(data, index)
                if (next - index < MIN_IMAGE) return null
                return PhotoImage(data.copyOfRange(index, next), "JPEG 2000") to next
            }
            startsWith(data, J2K_SIGNATURE, index) -> {
                val next = j2kEnd(data, index)
                if (next - index < MIN_IMAGE) return null
                return PhotoImage(data.copyOfRange(index, next), "JPEG 2000") to next
            }
            // The 6-byte check makes the four size bytes readable.
            startsWith(data, BMP_SIGNATURE, index) && data.size >= index + 6 -> {
                // Reads the file size stored little-endian at offsets 2–5.
                val size = (
                    (data[index + 2].toInt() and 0xFF) or
                        ((data[index + 3].toInt() and 0xFF) shl 8) or
                        ((data[index + 4].toInt() and 0xFF) shl 16) or
                        ((data[index + 5].toInt() and 0xFF) shl 24)
                    )
                // A size with the top bit set is negative and is rejected by the `< MIN_IMAGE`
                // test.
                if (size < MIN_IMAGE || size > data.size - index) return null
                return PhotoImage(data.copyOfRange(index, index + size), "BMP") to index + size
            }
            else -> return null
        }
    }

    /**
     * Walks boxes, each with a 4-byte big-endian length and a 4-character type. It stops after a
     * `jp2c` box. A length of 0 means the box runs to the end of the data. An invalid length
     * returns the end of the last valid box.
     */
    private fun jp2End(data: ByteArray, start: Int): Int {
        var offset = start + JP2_SIGNATURE.size
        var last = offset
        while (offset + 8 <= data.size) {
            val length = readInt32(data, offset)
            val type = String(data, offset + 4, 4, Charsets.US_ASCII)
            if (length == 0) return data.size
            if (length < 8 || length > data.size - offset) return last
            offset += length
            last = offset
            if (type == "jp2c") return last
        }
        return last
    }

    private fun j2kEnd(data: ByteArray, start: Int): Int {
        // Searches backward, so it finds the last end-marker pair after the header anywhere in the
        // data, not the first.
        for (index in data.size - JPEG_EOI.size downTo start + J2K_SIGNATURE.size) {
            if (data[index] == JPEG_EOI[0] && data[index + 1] == JPEG_EOI[1]) {
                return index + JPEG_EOI.size
            }
        }
        // Without a marker, the codestream is taken to run to the end of the buffer.
        return data.size
    }

    /**
     * Big-endian 32-bit read; the caller ensures 4 bytes are available.
     */
    private fun readInt32(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 24) or
            ((data[offset + 1].toInt() and 0xFF) shl 16) or
            ((data[offset + 2].toInt() and 0xFF) shl 8) or
            (data[offset + 3].toInt() and 0xFF)

    private fun startsWith(data: ByteArray, value: ByteArray, offset: Int = 0): Boolean {
        // An out-of-range window returns false instead of throwing.
        if (offset < 0 || offset + value.size > data.size) return false
        value.indices.forEach { index ->
            if (data[offset + index] != value[index]) return false
        }
        return true
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int = 0): Int {
        if (needle.isEmpty() || data.size < needle.size) return -1
        // If `from` is past the last possible start, the range is empty and the result is -1.
        for (index in from..(data.size - needle.size)) {
            var matched = true
            needle.indices.forEach { offset ->
                if (data[index + offset] != needle[offset]) matched = false
            }
            if (matched) return index
        }
        return -1
    }
}
