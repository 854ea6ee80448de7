package com.garnovio.app.protocol

import com.garnovio.app.model.ApduLogEntry
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus

/**
 * Reads the MIFARE Classic sectors that the public and imported keys open, for campus and access
 * cards that no catalog knows. The blocks are kept raw and the card is shown as source data.
 */
class CampusClassicReader(
    private val transport: MifareBlockTransport,
    private val session: ReadSession,
    private val mifareCompatArea: Boolean = false,
    private val keys: List<PublicKeyLibrary.Key> = emptyList(),
) {
    /** Returns true when at least one sector opened and gave a block. */
    fun read(): Boolean {
        val candidates = PublicKeyLibrary.forCard(keys)
        val usedKeys = linkedSetOf<String>()
        val readableSectors = mutableListOf<Int>()
        var stored = 0
        var attempts = 0
        for (sector in 0 until transport.sectorCount) {
            // The same caps as GlobalClassicReader, so a card that rejects every key ends quickly.
            if (stored >= MAX_STORED_BLOCKS || attempts >= MAX_AUTH_ATTEMPTS) break
            attempts += candidates.size
            val key = candidates.firstOrNull { key ->
                runCatching { transport.authenticateSector(sector, key.bytes) }.getOrDefault(false)
            } ?: continue
            val first = if (sector < 32) sector * 4 else 128 + (sector - 32) * 16
            val blockCount = if (sector < 32) 4 else 16
            var sectorRead = false
            // The trailer (last block) holds the keys and is never stored.
            for (offset in 0 until blockCount - 1) {
                if (stored >= MAX_STORED_BLOCKS) break
                val data = runCatching { transport.readBlock(first + offset) }.getOrNull() ?: continue
                session.addRawHex("MIFARE", CardProtocol.UNKNOWN, sector, offset, Hex.string(data), "扇区 $sector 块 $offset")
                stored += 1
                sectorRead = true
            }
            if (sectorRead) {
                readableSectors += sector
                usedKeys += key.label
            }
        }
        if (readableSectors.isEmpty()) return false

        val fields = mutableListOf<CardField>()
        session.addFieldIfValue(fields, "MIFARE UID", transport.uidHex, mono = true)
        fields += CardField("芯片", transport.typeLabel)
        fields += CardField("可读扇区", "${readableSectors.size} / ${transport.sectorCount}：${readableSectors.joinToString(" ")}")
        fields += CardField("所用密钥", usedKeys.joinToString(" / "))
        if (mifareCompatArea) fields += CardField("读取通道", "ISO-DEP 卡的 MIFARE 兼容区")
        session.setSourceIdentity(
            CardIdentity(
                title = transport.typeLabel.ifBlank { "MIFARE Classic" },
                subtitle = "公开扇区 · 未解析卡内格式",
                category = CardCategory.SOURCE,
                number = transport.uidHex,
                numberLabel = "UID",
                cardType = "校园卡 / 门禁卡 · 仅源数据",
                status = CardStatus.UNKNOWN,
                note = "只读取可用密钥打开的扇区原始数据；未暴力破解、未写卡。",
                fields = fields,
            ),
        )
        session.extraLogs += ApduLogEntry(
            "MIFARE AUTH/READ",
            "可读扇区 ${readableSectors.size}/${transport.sectorCount} · 块 $stored",
            "仅公开与本机导入密钥；未破解、未写卡",
        )
        return true
    }

    private companion object {
        const val MAX_AUTH_ATTEMPTS = 168
        const val MAX_STORED_BLOCKS = 150
    }
}
