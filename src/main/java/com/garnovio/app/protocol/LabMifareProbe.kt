/*
 * Reads a MIFARE Classic card sector by sector through a MifareBlockTransport and turns what it
 * finds into report sections plus warning strings. run builds a summary, then opens each sector
 * with the first key from PublicKeyLibrary.forCard that authenticates as Key A or Key B. It dumps
 * every readable block with trailer and value-block decoding, and captures block 0, the sector 0
 * MAD blocks and the GPB byte for madSection. It also remembers one scratch block; when writeTest
 * is set, runWriteTest writes a marker there and then writes the original bytes back.
 */
package com.garnovio.app.protocol

/**
 * 实验版 MIFARE Classic 深读与写入验证。
 *
 * 只使用内置公开/出厂默认密钥与本机导入的密钥，对每个扇区依次尝试 Key A 与 Key B；
 * 不做字典遍历、不破解，本机导入密钥的值不导出。
 */
class LabMifareProbe(
    private val transport: MifareBlockTransport,
    private val writeTest: Boolean,
    private val extraKeys: List<PublicKeyLibrary.Key> = emptyList()
) {
    /**
     * Holds the key that opened a sector and whether it was used as Key A (true) or Key B (false),
     * so the write test can re-authenticate the same way.
     */
    private data class OpenedSector(
        val key: PublicKeyLibrary.Key,
        val keyA: Boolean
    )

    /**
     * A write-test candidate, with a copy of its content taken during the read pass that is
     * written back after the test.
     */
    private data class ScratchBlock(
        val sector: Int,
        val block: Int,
        val original: ByteArray,
        val opened: OpenedSector
    )

    /**
     * Sections come out in a fixed order: summary, one per sector visited, the optional
     * MAD/manufacturer section, read statistics, then write test. Warnings are appended to the
     * caller's list.
     */
    fun run(warnings: MutableList<String>): List<LabSection> {
        val sections = mutableListOf<LabSection>()
        val summary = mutableListOf<LabLine>()
        summary += LabLine("UID", transport.uidHex ?: "—")
        summary += LabLine("芯片", transport.typeLabel)
        summary += LabLine("扇区数", transport.sectorCount.toString())
        transport.sak?.let { summary += LabLine("SAK", String.format("%02Xh", it)) }
        transport.atqa?.let { summary += LabLine("ATQA", String.format("%04Xh", it)) }
        sections += LabSection("MIFARE 概要", summary)

        /**
         * The order of this list is the order in which authenticate tries the keys.
         */
        val keys = PublicKeyLibrary.forCard(extraKeys)
        /**
         * The budget is checked only before a sector starts, so the sector in progress may finish
         * after 25 seconds.
         */
        val startedAt = System.currentTimeMillis()
        var readableSectors = 0
        var readableBlocks = 0
        var manufacturer: ByteArray? = null
        var mad1: ByteArray? = null
        var mad2: ByteArray? = null
        var gpb: Int? = null
        var scratch: ScratchBlock? = null

        for (sector in 0 until transport.sectorCount) {
            if (System.currentTimeMillis() - startedAt > MIFARE_BUDGET_MS) {
                warnings += "MIFARE 深读达到 25 秒预算，扇区 $sector 及之后已停止"
                break
            }
            // A null result means no key worked in either role; the sector gets a status line and
            // is not read.
            val opened = authenticate(sector, keys)
            if (opened == null) {
                sections += LabSection(
                    "扇区 $sector",
                    listOf(LabLine("状态", "内置与导入密钥的 Key A/B 均无法打开；未做字典遍历"))
                )
                continue
            }
            readableSectors++
            val blocksInSector = blocksPerSector(sector)
            val firstBlock = firstBlock(sector)
            val lines = mutableListOf<LabLine>()
            // Imported keys are recognised by their source prefix, and only their label is
            // reported; built-in keys also show their hex value.
            val imported = opened.key.source.startsWith("本机导入")
            lines += LabLine(
                "解锁密钥",
                if (imported) {
                    "${opened.key.label}（Key ${if (opened.keyA) "A" else "B"}）· 本机导入，值不导出"
                } else {
                    "${opened.key.label}（Key ${if (opened.keyA) "A" else "B"}）· ${opened.key.hex}"
                }
            )

            // A sector has 4 or 16 blocks, and its last block is the trailer.
            for (offset in 0 until blocksInSector) {
                val block = firstBlock + offset
                // A read exception becomes a "read failed" line and the loop continues, so one bad
                // block does not end the sector.
                val data = runCatching { transport.readBlock(block) }.getOrNull()
                if (data == null) {
                    lines += LabLine("块 $block", "读取失败")
                    continue
                }
                readableBlocks++
                if (block == 0) manufacturer = data.copyOf()
                // Blocks 1 and 2 of sector 0 are kept for parseMad, which runs only after the
                // loop.
                if (sector == 0 && block == 1) mad1 = data.copyOf()
                if (sector == 0 && block == 2) mad2 = data.copyOf()
                val trailer = offset == blocksInSector - 1
                // GPB is byte 9 of sector 0's trailer (block 3); the size check keeps a short read
                // from throwing.
                if (trailer && sector == 0 && data.size > 9) gpb = data[9].toInt() and 0xFF
                lines += LabLine(
                    "块 $block${if (trailer) "（尾块：Key A/访问位/Key B）" else ""}",
                    Hex.string(data, space = true)
                )
                if (trailer) {
                    LabMifareDecode.trailerAccess(data)?.let {
                        lines += LabLine("访问位", it)
                    }
                    lines += LabLine(
                        "尾块说明",
                        "Key A 在 MIFARE Classic 上通常读回全 0；访问位与 Key B 按卡配置可能可见"
                    )
                } else {
                    LabMifareDecode.valueBlock(data)?.let {
                        lines += LabLine("值块解析", it)
                    }
                    // Only the first match is kept: a non-trailer block outside sector 0 whose
                    // bytes are all zero and which was opened by one of the two key values
                    // compared here. Excluding sector 0 keeps block 0 and the MAD blocks from ever
                    // being chosen.
                    if (scratch == null && sector > 0 && data.all { it == 0.toByte() } &&
                        (opened.key.hex == "FFFFFFFFFFFF" || opened.key.hex == "000000000000")
                    ) {
                        scratch = ScratchBlock(sector, block, data.copyOf(), opened)
                    }
                }
            }
            sections += LabSection("扇区 $sector", lines)
        }

        /**
         * This section is added only when the manufacturer or MAD parsing produced at least one
         * line.
         */
        madSection(manufacturer, mad1, mad2, gpb)?.let { sections += it }
        sections += LabSection(
            "读取统计",
            listOf(
                LabLine("可读扇区", "$readableSectors / ${transport.sectorCount}"),
                LabLine("可读块", readableBlocks.toString()),
                LabLine(
                    "密钥范围",
                    if (extraKeys.isEmpty()) {
                        "仅内置公开/出厂默认值；未破解、未尝试专有密钥"
                    } else {
                        "内置公开/出厂默认值 + 本机导入 ${extraKeys.size} 把；未破解、未做字典遍历"
                    }
                )
            )
        )

        /**
         * When writeTest is off, nothing is written. When it is on but no candidate was found, a
         * warning and a skip section are produced instead.
         */
        sections += if (!writeTest) {
            LabSection("写入测试", listOf(LabLine("状态", "未启用；本次未写入任何数据")))
        } else {
            scratch?.let { runWriteTest(it, warnings) }
                ?: run {
                    warnings += "写入测试已启用，但没有找到可安全测试的块"
                    LabSection(
                        "写入测试",
                        listOf(
                            LabLine(
                                "状态",
                                "已跳过：需要扇区 ≥ 1、内容全 0、且由出厂默认密钥打开的数据块"
                            )
                        )
                    )
                }
        }
        return sections
    }

    private fun madSection(
        manufacturer: ByteArray?,
        mad1: ByteArray?,
        mad2: ByteArray?,
        gpb: Int?
    ): LabSection? {
        val lines = mutableListOf<LabLine>()
        // Lines are added only if parseManufacturerBlock returns a result; the BCC line shows the
        // stored and expected values side by side.
        manufacturer?.let { block0 ->
            GlobalCardCatalog.parseManufacturerBlock(block0)?.let { info ->
                lines += LabLine("UID", info.uidHex)
                lines += LabLine(
                    "厂商块 BCC",
                    "${String.format("%02X", info.bcc)}（应为 ${String.format("%02X", info.expectedBcc)}）" +
                        "· ${if (info.bccValid) "通过" else "失败"}"
                )
                lines += LabLine(
                    "SAK / ATQA",
                    String.format("%02Xh / %04Xh", info.sak, info.atqa)
                )
                lines += LabLine("厂商数据", info.manufacturerHex)
            }
        }
        // MAD parsing needs both blocks, while gpb may still be null, which is shown as not read.
        if (mad1 != null && mad2 != null) {
            GlobalCardCatalog.parseMad(mad1, mad2, gpb)?.let { mad ->
                lines += LabLine("MAD 概要", mad.summary)
                lines += LabLine(
                    "GPB",
                    gpb?.let { String.format("%02Xh（扇区 0 尾块第 9 字节）", it) } ?: "未读到"
                )
                mad.entries.forEach { entry ->
                    lines += LabLine(
                        "扇区 ${entry.sector}",
                        String.format("%04X", entry.aid) +
                            entry.specialLabel?.let { "（$it）" }.orEmpty()
                    )
                }
                // With an empty entry list, the "no registered applications" line appears only if
                // the CRC passed, so a bad CRC adds nothing here.
                if (mad.entries.isEmpty() && mad.crcValid) {
                    lines += LabLine("应用", "无已注册的 MAD 应用")
                }
            }
        }
        // Returns null rather than an empty section.
        return lines.takeIf { it.isNotEmpty() }?.let { LabSection("MAD 与厂商块", it) }
    }

    /**
     * Each key is tried as Key A, then as Key B, before the next key. With keys [k1, k2] the order
     * is k1/A, k1/B, k2/A, k2/B. An exception counts as a failed attempt, and the first success
     * wins.
     */
    private fun authenticate(sector: Int, keys: List<PublicKeyLibrary.Key>): OpenedSector? {
        for (key in keys) {
            if (runCatching { transport.authenticateSector(sector, key.bytes, keyA = true) }.getOrDefault(false)) {
                return OpenedSector(key, true)
            }
            if (runCatching { transport.authenticateSector(sector, key.bytes, keyA = false) }.getOrDefault(false)) {
                return OpenedSector(key, false)
            }
        }
        return null
    }

    /**
     * The block is written twice: first with MARKER_HEX, which is read back and compared, and then
     * in finally with the original bytes, read back again to confirm. The finally block runs
     * whatever happened in the first write.
     */
    private fun runWriteTest(candidate: ScratchBlock, warnings: MutableList<String>): LabSection {
        val lines = mutableListOf<LabLine>()
        var writeOk = false
        var recoveryOk = false
        var failure: Throwable? = null
        lines += LabLine("测试块", "扇区 ${candidate.sector} · 块 ${candidate.block}")
        lines += LabLine("原始数据", Hex.string(candidate.original, space = true))
        lines += LabLine("备份", "已保存 ${candidate.original.size} 字节；测试结束立即恢复")
        // Authentication is repeated because the read loop may have authenticated later sectors
        // after this block was found.
        try {
            if (!runCatching {
                    transport.authenticateSector(
                        candidate.sector,
                        candidate.opened.key.bytes,
                        candidate.opened.keyA
                    )
                }.getOrDefault(false)
            ) {
                throw IllegalStateException("写入前重新认证失败")
            }
            val marker = Hex.bytes(MARKER_HEX)
            transport.writeBlock(candidate.block, marker)
            lines += LabLine("写入标记", Hex.string(marker, space = true))
            val readBack = transport.readBlock(candidate.block)
            // writeOk stays false if any earlier step in this block throws.
            writeOk = readBack.contentEquals(marker)
            lines += LabLine(
                "写入校验",
                if (writeOk) "通过" else "失败，读回 ${Hex.string(readBack, space = true)}"
            )
        } catch (error: Throwable) {
            failure = error
            lines += LabLine("写入异常", error.message ?: error.javaClass.simpleName)
        } finally {
            // 无论写入是否成功，都重新认证并写回原始数据
            val restored = runCatching {
                if (!transport.authenticateSector(
                        candidate.sector,
                        candidate.opened.key.bytes,
                        candidate.opened.keyA
                    )
                ) {
                    throw IllegalStateException("恢复前重新认证失败")
                }
                transport.writeBlock(candidate.block, candidate.original)
                true
            }.getOrDefault(false)
            val readBack = runCatching { transport.readBlock(candidate.block) }.getOrNull()
            // Recovery counts only if the write-back succeeded and the read-back matches byte for
            // byte; a failed read gives null, which counts as failure.
            recoveryOk = restored && readBack?.contentEquals(candidate.original) == true
            lines += LabLine(
                "恢复原始数据",
                if (recoveryOk) {
                    "通过 · 已还原 ${Hex.string(candidate.original, space = true)}"
                } else {
                    "失败！请立即用备份手动恢复；读回 ${readBack?.let { Hex.string(it, space = true) } ?: "读取失败"}"
                }
            )
        }
        // The warnings are independent, so a failed marker check followed by a good restore yields
        // only this first one.
        if (!writeOk) warnings += "写入测试未通过写入校验，请检查卡片状态"
        if (!recoveryOk) {
            warnings += "写入测试未能确认恢复原始数据；请勿继续在该块写入，并保留本报告"
        }
        if (failure != null && writeOk) warnings += "写入过程中出现异常，但校验结果已记录"
        lines += LabLine("结果", if (writeOk && recoveryOk) "通过：写入可读、已恢复" else "未通过：请查看上方步骤")
        return LabSection("写入测试", lines)
    }

    /**
     * Sectors 0–31 have 4 blocks; from sector 32 on, as on MIFARE Classic 4K, sectors have 16
     * blocks.
     */
    private fun blocksPerSector(sector: Int): Int = if (sector < 32) 4 else 16

    /**
     * For example, sector 5 starts at block 20; sector 33 starts at 128 + 16 = 144, and its
     * trailer is block 159.
     */
    private fun firstBlock(sector: Int): Int =
        if (sector < 32) sector * 4 else 128 + (sector - 32) * 16

    private companion object {
        /**
         * Wall-clock limit for the whole sector loop, matching the 25 seconds in the warning text.
         */
        const val MIFARE_BUDGET_MS = 25_000L
        /**
         * 32 hex digits, so 16 bytes, one MIFARE Classic block; the read-back must equal these
         * exact bytes.
         */
        const val MARKER_HEX = "4C41422D54455354A55A010203040506"
    }
}
