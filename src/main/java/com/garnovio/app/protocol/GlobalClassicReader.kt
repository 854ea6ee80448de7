/*
 * Identifies a MIFARE Classic transit card using only keys from PublicKeyLibrary, and records what
 * it can read into a ReadSession. read() authenticates sector 0, reads blocks 1 and 2, and asks
 * GlobalCardCatalog for a matching card. On a match it walks the remaining sectors within two
 * budgets, one for authentication attempts and one for stored blocks, and logs each readable data
 * block as raw hex. It then builds identity and application fields, a log entry and warnings.
 * Every transport call is wrapped so that a failing card operation counts as a miss rather than an
 * exception.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.ApduLogEntry
import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus

class GlobalClassicReader(
    private val transport: MifareBlockTransport,
    private val session: ReadSession,
    private val extraKeys: List<PublicKeyLibrary.Key> = emptyList()
) {
    /**
     * Returns false, leaving the session unmarked as transit, when no key opens sector 0, block 1
     * or 2 cannot be read, or the catalog finds no match. Otherwise it returns true.
     */
    fun read(): Boolean {
        val keys = PublicKeyLibrary.forCard(extraKeys)
        val firstKey = authenticate(0, keys) ?: return false
        val block0 = readBlock(0)
        // Blocks 1 and 2 are required for catalog matching. Block 0 and block 3 are optional and
        // may be null.
        val block1 = readBlock(1) ?: return false
        val block2 = readBlock(2) ?: return false
        val block3 = readBlock(3)
        // Byte 9 of block 3, sector 0's trailer, is masked to 0..255. It stays null if the block
        // or byte is missing.
        val gpb = block3?.getOrNull(9)?.toInt()?.and(0xff)
        val match = GlobalCardCatalog.matchClassic(block1, block2) ?: return false
        session.markTransit()

        val mad = GlobalCardCatalog.parseMad(block1, block2, gpb)
        val manufacturer = block0?.let(GlobalCardCatalog::parseManufacturerBlock)

        val usedKeys = linkedSetOf<String>()
        val readableSectors = mutableListOf<Int>()
        // The key that opened sector 0 is tried first on every other sector.
        val preferredKeys = listOf(firstKey) + keys.filterNot { it.hex == firstKey.hex }
        block0?.let { session.addRawHex("MIFARE", CardProtocol.GLOBAL_TRANSIT, 0, 0, Hex.string(it), "扇区 0 块 0（厂商块）") }
        session.addRawHex("MIFARE", CardProtocol.GLOBAL_TRANSIT, 0, 1, Hex.string(block1), "扇区 0 块 1")
        session.addRawHex("MIFARE", CardProtocol.GLOBAL_TRANSIT, 0, 2, Hex.string(block2), "扇区 0 块 2")
        usedKeys += firstKey.label
        readableSectors += 0
        // Counts sector 0's blocks 0 to 2 as already stored, even when block 0 could not be read.
        var stored = 3
        // Sector 0 is charged the full key list, even if the first key worked. Each later sector
        // is charged preferredKeys.size before it is tried. With 12 keys this starts at 12,
        // reaches 168 after sector 13, and stops before sector 14.
        var attempts = keys.size
        var attemptCapped = false

        for (sector in 1 until transport.sectorCount) {
            if (stored >= MAX_STORED_BLOCKS) break
            if (attempts >= MAX_AUTH_ATTEMPTS) {
                attemptCapped = true
                break
            }
            attempts += preferredKeys.size
            // Sectors that no key opens are skipped and left out of readableSectors. Reads only
            // happen after a successful authentication of that sector.
            val key = authenticate(sector, preferredKeys) ?: continue
            usedKeys += key.label
            readableSectors += sector
            val blockCount = blocksPerSector(sector)
            val first = firstBlock(sector)
            // The last block of each sector is the trailer and is skipped.
            for (offset in 0 until blockCount - 1) {
                if (stored >= MAX_STORED_BLOCKS) break
                // A failed read leaves no log entry and does not count toward the block budget.
                val data = readBlock(first + offset) ?: continue
                session.addRawHex("MIFARE", CardProtocol.GLOBAL_TRANSIT, sector, offset, Hex.string(data), "扇区 $sector 块 $offset")
                stored += 1
            }
        }

        val fields = mutableListOf<CardField>()
        session.addFieldIfValue(fields, "MIFARE UID", transport.uidHex, mono = true)
        fields += CardField("芯片", transport.typeLabel)
        fields += CardField("扇区数", transport.sectorCount.toString(), sensitive = true)
        fields += CardField("可读扇区", "${readableSectors.size} / ${transport.sectorCount}（公开密钥）")
        fields += CardField("公开密钥", usedKeys.joinToString(" / "), sensitive = true)
        manufacturer?.let {
            fields += CardField(
                "BCC",
                if (it.bccValid) "%02X（校验通过）".format(it.bcc)
                else "%02X（校验失败，应为 %02X）".format(it.bcc, it.expectedBcc),
                sensitive = true,
            )
            fields += CardField("SAK", "%02Xh · %s".format(it.sak, GlobalCardCatalog.sakLabel(it.sak)), sensitive = true)
            fields += CardField("ATQA", "%04Xh".format(it.atqa), sensitive = true)
        }
        gpb?.let { fields += CardField("GPB", GlobalCardCatalog.gpbLabel(it), sensitive = true) }
        mad?.let { fields += CardField("MAD", it.summary, sensitive = true) }
        fields += CardField("读取范围", "公开密钥可读扇区；未破解、未写卡")
        fields += CardField("解析状态", "已识别卡种；余额与交易解析待后续版本")
        if (attemptCapped) fields += CardField("读取限制", "认证尝试达到 $MAX_AUTH_ATTEMPTS 次后停止")

        val identity = CardIdentity(
            match.card.title,
            match.card.subtitle,
            CardCategory.TRANSIT,
            transport.uidHex,
            "MIFARE UID",
            false,
            issuer = match.card.issuer,
            city = match.card.city,
            country = match.card.country,
            cardType = match.card.cardType,
            status = CardStatus.UNKNOWN,
            protocols = listOf(CardProtocol.GLOBAL_TRANSIT),
            note = match.card.note,
            fields = fields,
        )
        // The identity reports the MIFARE UID as its identifier and an UNKNOWN status, because
        // balances and transactions are not parsed.
        session.setTransitIdentity(identity, identity.title)
        session.addApplication(
            CardApplication(
                aid = "MIFARE",
                label = match.card.title,
                protocol = CardProtocol.GLOBAL_TRANSIT,
                fields = listOf(
                    CardField("标准", transport.typeLabel, sensitive = true),
                    CardField("读取方式", "公开密钥 Key A", sensitive = true),
                    CardField("可读扇区", "${readableSectors.size} / ${transport.sectorCount}", sensitive = true),
                ),
                note = "Metrodroid MIFARE Classic 公开密钥兼容",
            ),
        )
        // Here stored includes the three sector 0 blocks, so a card where only sector 0 opens
        // still reports 3 blocks.
        session.extraLogs += ApduLogEntry(
            "MIFARE AUTH/READ",
            "可读扇区 ${readableSectors.size}/${transport.sectorCount} · 块 $stored",
            "仅公开密钥；未破解、未写卡",
        )
        session.warnOnce(
            "已按公开密钥识别 ${match.card.title}，读取 ${readableSectors.size}/${transport.sectorCount} 个扇区；" +
                "未暴力破解、未写卡，余额与交易解析待后续版本。",
        )
        if (manufacturer != null && !manufacturer.bccValid) {
            session.warnOnce("厂商块 BCC 校验失败（UID 异或应为 %02X，块内为 %02X）；厂商块可能被改写或不是标准 MIFARE 格式。".format(manufacturer.expectedBcc, manufacturer.bcc))
        }
        // The CRC warning is raised only when madAvailable is explicitly true, not when it is
        // null.
        if (mad != null && !mad.crcValid && mad.madAvailable == true) {
            session.warnOnce("MAD CRC 校验失败（块内 %02X，按 AN10787 应为 %02X）；AID 列表仅供参考。".format(mad.crc, mad.computedCrc))
        }
        // A MAD version of 2 implies a sector 0x10, so cards with fewer than 17 sectors get a
        // consistency warning.
        if (mad?.version == 2 && transport.sectorCount < 17) {
            session.warnOnce("GPB 标记为 MAD2，但当前卡只有 ${transport.sectorCount} 个扇区（无扇区 0x10）；GPB 与容量矛盾，可能是非标准写入。")
        }
        return true
    }

    private fun authenticate(sector: Int, keys: List<PublicKeyLibrary.Key>): PublicKeyLibrary.Key? {
        // Tries the keys in order and returns the first one that authenticates. Exceptions count
        // as failure, and null means that no key worked.
        return keys.firstOrNull { key -> runCatching { transport.authenticateSector(sector, key.bytes) }.getOrDefault(false) }
    }

    /**
     * Returns null on any exception, so an unreadable block is handled the same way as a missing
     * one.
     */
    private fun readBlock(absolute: Int): ByteArray? = runCatching { transport.readBlock(absolute) }.getOrNull()

    // Sectors from 32 on (4K cards) hold 16 blocks instead of 4.
    private fun blocksPerSector(sector: Int): Int = if (sector < 32) 4 else 16

    /**
     * Sector 5 starts at block 20. Sector 33 starts at 128 + 16 = 144, because sectors 0 to 31
     * take 4 blocks each.
     */
    private fun firstBlock(sector: Int): Int = if (sector < 32) sector * 4 else 128 + (sector - 32) * 16

    private companion object {
        /**
         * Both caps are checked before a sector is authenticated or a block is read, so the
         * reading loop stops at the first limit reached.
         */
        const val MAX_AUTH_ATTEMPTS = 168
        const val MAX_STORED_BLOCKS = 150
    }
}
