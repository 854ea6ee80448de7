/*
 * Reads a MIFARE Ultralight or NTAG tag's public data and records it in the session. GET_VERSION
 * is decoded by parseVersion to get the product and memory size. Pages are then read four at a
 * time, and each chunk is logged as raw hex. After the transport is closed, NDEF records are read
 * from the tag and a field list is built. The trimmed memory is then matched against
 * GlobalCardCatalog: a match sets a transit identity and application, and no match sets a
 * source-only identity. Every command goes through the private transceive helper, which logs it to
 * session.extraLogs even when it fails.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.ApduLogEntry
import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus

class MifareUltralightReader(
    private val transport: MifareUltralightTransport,
    private val session: ReadSession
) {
    /**
     * Returns false only when GET_VERSION yields fewer than 8 bytes or cannot be parsed; otherwise
     * it returns true, even if page reads stop early.
     */
    fun read(): Boolean {
        val version = transceive(byteArrayOf(0x60), "GET_VERSION")
        if (version.size < 8) return false
        val parsed = parseVersion(version) ?: return false

        val memory = StringBuilder()
        // READ returns 16 bytes (4 pages) per command
        for (page in 0 until parsed.pageCount step 4) {
            // Start pages step by 4 up to pageCount, so a pageCount of 45 sends READ at pages 0,
            // 4, …, 44, which is 12 commands, the last covering pages 44–47.
            val chunk = transceive(
                byteArrayOf(0x30, (page and 0xFF).toByte()),
                "READ 页面 0x%02X".format(page)
            )
            // A failed read comes back as an empty array, so any short response ends the loop and
            // memory keeps only the chunks read before it.
            if (chunk.size < 16) break
            // Only the first 16 bytes are kept and logged, even if the response is longer.
            val pages = chunk.copyOfRange(0, 16)
            memory.append(Hex.string(pages))
            // The start page is recorded as the record number, so each raw entry can be matched to
            // its offset.
            session.addRawHex(
                aid = "MIFARE",
                protocol = CardProtocol.UNKNOWN,
                sfi = 0x30,
                record = page,
                hex = Hex.string(pages),
                note = "页面 0x%02X 起（4 页）".format(page)
            )
        }
        // Two hex characters make one byte, so this trims the last chunk's overrun: with a
        // realSize of 180, 12 chunks give 192 bytes and 180 are kept.
        val visibleMemory = memory.toString().take(parsed.realSize * 2)
        // The transport is closed, with any exception discarded, before readNdef works directly on
        // transport.tag.
        runCatching { transport.close() }
        val ndefRecords = SourceCardReader.readNdef(transport.tag)
        // The NDEF record index is stored as the record number, mirroring the page numbering used
        // for the raw page entries.
        ndefRecords.forEachIndexed { index, record ->
            session.addRawHex(
                aid = "NDEF",
                protocol = CardProtocol.UNKNOWN,
                sfi = SourceCardReader.NDEF_SFI,
                record = index,
                hex = record.payloadHex,
                note = "NDEF #${index + 1} ${record.summary}"
            )
        }

        // This list is shared by whichever identity is set below, and later additions also appear
        // in it.
        val fields = mutableListOf(
            CardField("芯片厂商", parsed.vendor),
            CardField("产品类型", parsed.productType),
            CardField("产品子类型", parsed.productSubtype),
            CardField("版本", parsed.productVersion, sensitive = true),
            CardField("存储容量", parsed.storageLabel)
        )
        // productName is blank unless parseVersion recognised an NTAG213, NTAG215 or NTAG216.
        session.addFieldIfValue(fields, "产品型号", parsed.productName)
        // Reports the bytes actually kept, which can be fewer than realSize if the page loop
        // stopped early.
        fields.add(CardField("已读取", "${visibleMemory.length / 2} 字节公开存储区"))
        fields.add(CardField("NDEF", if (ndefRecords.isEmpty()) "未发现或不可读" else "${ndefRecords.size} 条记录"))
        ndefRecords.forEachIndexed { index, record ->
            fields.add(CardField("NDEF #${index + 1}", "${record.summary} · ${record.payloadPreview}", sensitive = true))
        }
        fields.add(CardField("读取范围", "GET_VERSION / READ；未尝试密码或写卡"))
        // Matching runs on the trimmed bytes, so the overrun from the last chunk is never part of
        // the signature check.
        val catalogMatch = GlobalCardCatalog.matchUltralight(Hex.bytes(visibleMemory))
        if (catalogMatch != null) {
            session.markTransit()
            fields.add(CardField("识别依据", "Metrodroid 公开页面签名"))
            fields.add(CardField("解析状态", "已识别卡种；余额与交易解析待后续版本"))
            val identity = CardIdentity(
                title = catalogMatch.card.title,
                subtitle = catalogMatch.card.subtitle,
                category = CardCategory.TRANSIT,
                number = transport.uidHex,
                numberLabel = "UID",
                numberSensitive = false,
                issuer = catalogMatch.card.issuer,
                city = catalogMatch.card.city,
                country = catalogMatch.card.country,
                cardType = catalogMatch.card.cardType,
                status = CardStatus.UNKNOWN,
                protocols = listOf(CardProtocol.GLOBAL_TRANSIT),
                note = catalogMatch.card.note,
                fields = fields
            )
            session.setTransitIdentity(identity, identity.title)
            session.addApplication(
                CardApplication(
                    aid = "MIFARE",
                    label = catalogMatch.card.title,
                    protocol = CardProtocol.GLOBAL_TRANSIT,
                    fields = listOf(
                        CardField("标准", parsed.productType, sensitive = true),
                        CardField("读取方式", "GET_VERSION / READ 公开页面", sensitive = true),
                        CardField("识别依据", "Metrodroid 页面签名", sensitive = true)
                    ),
                    note = "Metrodroid Ultralight 页面签名兼容"
                )
            )
            session.warnOnce("已按 Metrodroid 公开页面签名识别 ${catalogMatch.card.title}；只读公开页面，未尝试密码，余额与交易解析待后续版本。")
        } else {
            // When nothing matches, the chip's model name becomes the title, with a generic label
            // used when no NTAG model was recognised.
            session.setSourceIdentity(
                CardIdentity(
                    title = parsed.productName.ifBlank { "MIFARE Ultralight / NTAG" },
                    subtitle = "仅公开存储区 · 未尝试密码",
                    category = CardCategory.SOURCE,
                    number = transport.uidHex,
                    numberLabel = "UID",
                    numberSensitive = false,
                    cardType = "NFC 标签 · 仅源数据",
                    status = CardStatus.UNKNOWN,
                    protocols = emptyList(),
                    note = "NFSee 的 Ultralight/NTAG 公开信息路径：读取芯片版本与可读存储区，不尝试 PWD_AUTH、不写页、不克隆、不上传。",
                    fields = fields
                )
            )
            session.warnOnce("仅读取 Ultralight/NTAG 公开存储区；未尝试密码、写卡或克隆。")
        }
        return true
    }

    /**
     * Exceptions from the transport are swallowed. The log shows 读取失败 in place of a response, and
     * the empty return makes the callers' size checks fail.
     */
    private fun transceive(command: ByteArray, note: String): ByteArray {
        val response = runCatching { transport.transceive(command) }.getOrNull()
        session.extraLogs.add(ApduLogEntry(Hex.string(command), response?.let { Hex.string(it) } ?: "读取失败", note))
        return response ?: byteArrayOf()
    }

    /**
     * realSize holds the byte count used for reading: the exact NTAG size when the model is known,
     * otherwise the lower bound decoded from the storage byte.
     */
    data class Version(
        val vendor: String,
        val productType: String,
        val productSubtype: String,
        val productVersion: String,
        val productName: String,
        val storageLabel: String,
        val realSize: Int
    ) {
        /**
         * Four bytes per page, so 180 bytes give 45 pages and 540 bytes give 135.
         */
        val pageCount: Int get() = realSize / 4
    }

    companion object {
        /**
         * Expects the 8-byte GET_VERSION reply: vendor, type, subtype, major and minor version,
         * and storage size are at indexes 1 to 6, and byte 7 is not read.
         */
        fun parseVersion(version: ByteArray): Version? {
            if (version.size < 8) return null
            // Byte 0 is the fixed header 00; vendor, type, subtype, versions and storage follow.
            val vendorCode = version[1].toInt() and 0xFF
            val vendor = if (vendorCode == 0x04) "NXP Semiconductor" else "未知（0x%02X）".format(vendorCode)
            val productType = version[2].toInt() and 0xFF
            val productSubtype = version[3].toInt() and 0xFF
            val majorVersion = version[4].toInt() and 0xFF
            val minorVersion = version[5].toInt() and 0xFF
            val rawStorageSize = version[6].toInt() and 0xFF
            // Upper 7 bits give log2 of the size; the low bit marks a size between 2^n and 2^(n+1)
            val realSize = 1 shl (rawStorageSize shr 1)
            val storageLabel = if (rawStorageSize and 1 == 1) {
                "$realSize–${realSize * 2} 字节"
            } else {
                "$realSize 字节"
            }
            var name = "未知"
            // Starts as the decoded size and is replaced only for the three recognised NTAG
            // models.
            var storageBytes = realSize
            var modelName = ""
            var productVersion = "$majorVersion.$minorVersion"
            when (productType) {
                0x03 -> {
                    name = "MIFARE Ultralight"
                    // A major version of 0x01 is shown as EV1 with the minor version; any other
                    // value keeps the plain "major.minor" form.
                    if (majorVersion == 0x01) productVersion = "EV1 · $minorVersion"
                }

                0x04 -> {
                    name = "NTAG"
                    if (productSubtype == 0x02) {
                        // Only subtype 0x02 with these three storage bytes sets a model name; any
                        // other NTAG keeps the decoded size and a blank name.
                        when (rawStorageSize) {
                            0x0F -> { modelName = "NTAG213"; storageBytes = 180 }
                            0x11 -> { modelName = "NTAG215"; storageBytes = 540 }
                            0x13 -> { modelName = "NTAG216"; storageBytes = 924 }
                        }
                    }
                }
            }
            // When a model is known, the exact size replaces the range label and becomes realSize,
            // which sets how many pages read() requests.
            return Version(
                vendor = vendor,
                productType = name,
                productSubtype = when (productSubtype) {
                    0x01 -> "17 pF"
                    0x02 -> "50 pF"
                    else -> "0x%02X".format(productSubtype)
                },
                productVersion = productVersion,
                productName = modelName,
                storageLabel = if (modelName.isNotBlank()) "$storageBytes 字节" else storageLabel,
                realSize = storageBytes
            )
        }
    }
}
