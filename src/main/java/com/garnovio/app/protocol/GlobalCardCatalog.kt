/*
 * Identifies transit cards from public identification data and decodes MIFARE sector-0 structures.
 * The DESFire, FeliCa, MIFARE Classic and Ultralight catalog lists are each scanned in declaration
 * order by a match function that returns the first hit, so list order decides which card wins when
 * several tests pass. DESFire entries are also indexed by probe application ID, so callers can
 * look up an entry one ID at a time. The MAD helpers check the CRC over blocks 1 and 2, split
 * those blocks into per-sector application IDs and combine them with the general purpose byte into
 * a summary string. A separate parser checks the block-0 UID against its BCC.
 */
package com.garnovio.app.protocol

import java.util.Locale

/**
 * 全球交通卡目录。只保留识别用的公开信息，不写入任何密钥。
 */
object GlobalCardCatalog {
    /**
     * Display record shared by every catalog list. The builders below fill cardType from the
     * technology label plus the title, and note falls back to CARD_NOTE when a caller omits it.
     */
    data class Card(
        val title: String,
        val subtitle: String,
        val cardType: String,
        val issuer: String? = null,
        val city: String? = null,
        val country: String? = null,
        val note: String = CARD_NOTE
    )

    /**
     * A DESFire rule: every required ID must be present, and at least one anyOf ID as well. probes
     * lists the IDs indexed in DESFIRE_PROBES; the constructor default here is anyOf alone, while
     * the general builder below defaults to required plus anyOf.
     */
    data class DesfireEntry(
        val required: Set<Int> = emptySet(),
        val anyOf: Set<Int>,
        val probes: Set<Int> = anyOf,
        val card: Card
    ) {
        /**
         * An empty anyOf never matches, whatever required holds. For PRESTO, the set {0x2000,
         * 0xFF30FF} matches, but {0x2000} alone does not.
         */
        fun matches(appIds: Set<Int>): Boolean = appIds.containsAll(required) && anyOf.any(appIds::contains)
    }

    /**
     * systemCodes holds a single code when built through felicaEntry. services pairs extra service
     * codes with labels and is empty when none are listed.
     */
    data class FelicaEntry(
        val systemCodes: Set<Int>,
        val card: Card,
        val services: List<FelicaService> = emptyList()
    )

    /**
     * Pairs a FeliCa service code with the label shown for it.
     */
    data class FelicaService(val code: Int, val label: String)
    /**
     * Default notes stating what each technology's read covers; CARD_NOTE is the default for Card
     * itself.
     */
    private const val DESFIRE_NOTE =
        "Metrodroid 公开 DESFire 应用 ID；只枚举应用与文件，不尝试密钥，未读取余额与交易。"
    private const val FELICA_NOTE =
        "Metrodroid 公开 FeliCa 系统码；只读公开服务与块，未解析余额与交易。"
    private const val CARD_NOTE = "Metrodroid 公开识别字段；仅显示原始数据，未解析余额与交易。"

    /**
     * Single-ID form: the one ID becomes required, anyOf and probes alike, so the card matches
     * exactly when that ID is present. Positional calls with an Int first argument resolve to this
     * overload.
     */
    private fun desfireEntry(
        appId: Int,
        title: String,
        subtitle: String,
        issuer: String?,
        city: String?,
        country: String?,
        note: String = DESFIRE_NOTE
    ): DesfireEntry = desfireEntry(setOf(appId), title, subtitle, issuer, city, country, note)

    /**
     * Set form: all three sets are the same, so every listed ID must be present.
     */
    private fun desfireEntry(
        required: Set<Int>,
        title: String,
        subtitle: String,
        issuer: String?,
        city: String?,
        country: String?,
        note: String = DESFIRE_NOTE
    ): DesfireEntry = desfireEntry(required, required, required, title, subtitle, issuer, city, country, note)

    /**
     * General form, reached through named arguments. When probes is omitted it becomes required
     * plus anyOf, so HSL is indexed under both of its IDs.
     */
    private fun desfireEntry(
        required: Set<Int> = emptySet(),
        anyOf: Set<Int>,
        probes: Set<Int> = required + anyOf,
        title: String,
        subtitle: String,
        issuer: String?,
        city: String?,
        country: String?,
        note: String = DESFIRE_NOTE
    ): DesfireEntry = DesfireEntry(
        required,
        anyOf,
        probes,
        Card(title, subtitle, "DESFire 交通卡 · $title", issuer, city, country, note)
    )

    /**
     * Wraps the one system code in a set and prefixes cardType with the FeliCa label.
     */
    private fun felicaEntry(
        systemCode: Int,
        title: String,
        subtitle: String,
        issuer: String?,
        city: String?,
        country: String?,
        note: String = FELICA_NOTE,
        services: List<FelicaService> = emptyList()
    ): FelicaEntry = FelicaEntry(
        setOf(systemCode),
        Card(title, subtitle, "FeliCa 交通卡 · $title", issuer, city, country, note),
        services
    )

    /** 参考 Metrodroid 公开的 DESFire 应用 ID。 */
    val DESFIRE: List<DesfireEntry> = listOf(
        desfireEntry(0x31_45_53, "Opal", "Opal · 悉尼 · 澳大利亚", "Transport for NSW", "悉尼", "澳大利亚"),
        desfireEntry(0x90_11_F2, "Clipper", "Clipper · 旧金山 · 美国", "Metropolitan Transportation Commission", "旧金山", "美国"),
        desfireEntry(0x30_10_F2, "ORCA", "ORCA · 西雅图 · 美国", "Sound Transit / ORCA", "西雅图", "美国"),
        desfireEntry(
            required = setOf(0x11_F2, 0xF0_10_F2),
            anyOf = setOf(0x11_F2, 0xF0_10_F2),
            probes = setOf(0x11_F2),
            title = "Myki",
            subtitle = "Myki · 维多利亚州 · 澳大利亚",
            issuer = "Public Transport Victoria",
            city = null,
            country = "澳大利亚",
            note = "Metrodroid 要求同时存在 0x11F2 与 0xF010F2；只枚举公开应用，不尝试密钥。"
        ),
        desfireEntry(anyOf = setOf(0x11_20_EF, 0x14_20_EF), title = "HSL", subtitle = "HSL · 赫尔辛基 · 芬兰",
            issuer = "Helsingin seudun liikenne", city = "赫尔辛基", country = "芬兰"),
        desfireEntry(0x10_AB, "Waltti", "Waltti · 芬兰", "Waltti", null, "芬兰"),
        desfireEntry(0x01_21_EF, "Tampere", "Tampere · 坦佩雷 · 芬兰", "Tampereen joukkoliikenne", "坦佩雷", "芬兰"),
        desfireEntry(0xB0_06_F2, "metroCARD", "metroCARD · 阿德莱德 · 澳大利亚", "Adelaide Metro", "阿德莱德", "澳大利亚"),
        desfireEntry(0x01_07_F2, "Hafilat", "Hafilat · 阿布扎比 · 阿联酋", "Department of Municipalities and Transport", "阿布扎比", "阿联酋"),
        desfireEntry(0xAF_11_22, "Leap", "Leap · 爱尔兰", "Transport for Ireland", null, "爱尔兰"),
        desfireEntry(0xE0_10_F2, "Hop Fastpass", "Hop Fastpass · 波特兰 · 美国", "TriMet", "波特兰", "美国"),
        desfireEntry(0xF0_80_F3, "MagnaCarta", "MagnaCarta · 德国", null, null, "德国"),
        desfireEntry(0x5F_84_15, "Intercard", "Intercard · 德国 / 瑞士", "Intercard", null, "德国 / 瑞士"),
        desfireEntry(0x43_54_4B, "TPF card", "TPF card · 弗里堡 · 瑞士", "Transports publics fribourgeois", "弗里堡", "瑞士"),
        desfireEntry(0x01_00_00, "Nextfare DesFire", "Nextfare DESFire · 多地区", null, null, null),
        desfireEntry(0x60_13_F2, "HOLO", "HOLO · 瓦胡岛 · 美国", "Honolulu Authority for Rapid Transportation", "檀香山", "美国"),
        desfireEntry(0x80_57, "Nortic", "Nortic (NSD) · 北欧", null, null, "北欧"),
        desfireEntry(
            required = setOf(0x20_00),
            anyOf = setOf(0xFF_30_FF),
            probes = setOf(0x20_00),
            title = "PRESTO",
            subtitle = "PRESTO · 安大略 · 加拿大",
            issuer = "Metrolinx",
            city = null,
            country = "加拿大",
            note = "Metrodroid 要求同时存在 0x2000 与 0xFF30FF；只枚举公开应用，不尝试密钥。"
        ),
        desfireEntry(0x42_22_01, "IstanbulKart", "IstanbulKart · 伊斯坦布尔 · 土耳其", "Istanbul Metropolitan Municipality", "伊斯坦布尔", "土耳其"),
        desfireEntry(
            required = setOf(0x40_55),
            anyOf = setOf(0xFF_FF_FF),
            probes = setOf(0x40_55),
            title = "AT HOP",
            subtitle = "AT HOP · 奥克兰 · 新西兰",
            issuer = "Auckland Transport",
            city = "奥克兰",
            country = "新西兰"
        ),
        desfireEntry(
            required = setOf(0x40_78),
            anyOf = setOf(0xFF_FF_FF),
            probes = setOf(0x40_78),
            title = "Nol",
            subtitle = "Nol · 迪拜 · 阿联酋",
            issuer = "Roads and Transport Authority",
            city = "迪拜",
            country = "阿联酋"
        )
    )

    /** 按探测应用 ID 索引的 DESFire 条目。 */
    private val DESFIRE_PROBES: Map<Int, DesfireEntry> = DESFIRE
        .flatMap { entry -> entry.probes.map { it to entry } }
        .toMap()

    /** 参考 Metrodroid 记录的 FeliCa 系统码；显式待读服务只用于公开数据。 */
    val FELICA: List<FelicaEntry> = listOf(
        felicaEntry(0x80_08, "八达通", "Octopus · 香港", "Octopus Cards Limited", "香港", "中国香港"),
        felicaEntry(0x80_05, "深圳通", "深圳通 · 深圳", "深圳通有限公司", "深圳", "中国"),
        felicaEntry(0x00_03, "Suica / PASMO", "Suica / PASMO · 日本", "JR East / PASMO 协议", null, "日本"),
        felicaEntry(
            0xFE_00,
            "Edy",
            "Edy · 日本（FeliCa 公共领域）",
            "楽天Edy",
            null,
            "日本",
            note = "0xFE00 是 FeliCa 公共领域，可能由多种服务共用；仅当 Edy 服务码可读时才确认。",
            services = listOf(
                FelicaService(0x11_0b, "Edy 卡号"),
                FelicaService(0x13_17, "Edy 余额"),
                FelicaService(0x17_0f, "Edy 使用记录")
            )
        ),
        felicaEntry(
            0x90_B7,
            "KMT",
            "KMT · 雅加达 · 印度尼西亚",
            "PT Jaklingko",
            "雅加达",
            "印度尼西亚",
            services = listOf(
                FelicaService(0x30_0b, "KMT 卡号"),
                FelicaService(0x10_17, "KMT 余额"),
                FelicaService(0x20_0f, "KMT 使用记录")
            )
        ),
        felicaEntry(
            0x93_73,
            "MRTJ",
            "MRTJ · 雅加达 · 印度尼西亚",
            "MRT Jakarta",
            "雅加达",
            "印度尼西亚",
            services = listOf(
                FelicaService(0x10_0b, "MRTJ 卡号"),
                FelicaService(0x10_d7, "MRTJ 余额")
            )
        ),
        felicaEntry(
            0x88_B4,
            "FeliCa Lite",
            "FeliCa Lite · 通用",
            null,
            null,
            null
        ),
        felicaEntry(
            0x12_FC,
            "NDEF",
            "FeliCa NDEF · 通用",
            null,
            null,
            null
        )
    )

    /**
     * Classic rules receive sector-0 blocks 1 and 2 as raw bytes. Each predicate that slices a
     * block checks that block's length first.
     */
    data class ClassicEntry(val card: Card, val match: (ByteArray, ByteArray) -> Boolean)
    /**
     * Ultralight rules receive all read pages as one flat array, four bytes per page, and read it
     * through pageInt and bits. Both return -1 when the range is short, so a truncated dump fails
     * to match.
     */
    data class UltralightEntry(val card: Card, val match: (ByteArray) -> Boolean)

    /**
     * Order matters. matchClassic returns the first hit, and the final Nextfare rule only checks
     * block-1 bytes 1 to 8, a prefix that the Go card, TAP and Go-To rules also require. It must
     * stay last to act as the fallback. TAP and Go-To share the same block-1 test and are told
     * apart by block 2.
     */
    val CLASSIC: List<ClassicEntry> = listOf(
        ClassicEntry(Card("Oyster", "Oyster · 伦敦 · 英国", "MIFARE Classic 交通卡 · Oyster", "Transport for London", "伦敦", "英国",
            "按 Metrodroid 的 Oyster 扇区 0 魔数识别；Oyster 专有密钥不在公开库中。")) { block1, block2 ->
            Hex.string(block1) == "964142434445464748494A4B4C4D0101" && block2.all { it.toInt() and 0xFF == 0xFF }
        },
        ClassicEntry(Card("Go card", "Go card · 布里斯班 · 澳大利亚", "MIFARE Classic 交通卡 · Nextfare", "TransLink", "布里斯班", "澳大利亚",
            "按 Metrodroid 的 Nextfare 系统码识别；完整余额与交易解析尚未接入。")) { block1, _ ->
            block1.size >= 15 && Hex.string(block1.copyOfRange(1, 9)) == "16181A1B1C1D1E1F" &&
                (Hex.string(block1.copyOfRange(9, 15)) == "5A5B20212223" || Hex.string(block1.copyOfRange(9, 15)) == "202122230101")
        },
        ClassicEntry(Card("TAP", "Transit Access Pass · 洛杉矶 · 美国", "MIFARE Classic 交通卡 · Nextfare", "LA Metro", "洛杉矶", "美国",
            "按 Metrodroid 的 Nextfare 扇区 0 魔数识别；完整余额与交易解析尚未接入。")) { block1, block2 ->
            block1.size >= 15 && Hex.string(block1.copyOfRange(1, 15)) == "16181A1B1C1D1E1F010101010101" &&
                block2.size >= 4 && block2.copyOfRange(0, 4).all { it.toInt() == 0 }
        },
        ClassicEntry(Card("Go-To card", "Go-To card · 明尼阿波利斯 · 美国", "MIFARE Classic 交通卡 · Nextfare", "Metro Transit", "明尼阿波利斯", "美国",
            "按 Metrodroid 的 Nextfare 扇区 0 魔数识别；完整余额与交易解析尚未接入。")) { block1, block2 ->
            block1.size >= 15 && Hex.string(block1.copyOfRange(1, 15)) == "16181A1B1C1D1E1F010101010101" &&
                Hex.string(block2) == "3F332211C0CCDDEE3F33221101FE01FE"
        },
        ClassicEntry(Card("Nextfare 交通卡", "Nextfare · 多地区", "MIFARE Classic 交通卡 · Nextfare", null, null, null,
            "扇区 0 命中 Nextfare 魔数，但未匹配具体城市；只显示公开块原文。")) { block1, _ ->
            block1.size >= 9 && Hex.string(block1.copyOfRange(1, 9)) == "16181A1B1C1D1E1F"
        }
    )

    /**
     * Ventra and Compass share ventraFamily and differ only in one bit, so at most one of them can
     * match a given dump.
     */
    val ULTRALIGHT: List<UltralightEntry> = listOf(
        UltralightEntry(Card("HSL", "HSL · 赫尔辛基 · 芬兰", "MIFARE Ultralight 交通卡 · HSL", "Helsingin seudun liikenne", "赫尔辛基", "芬兰",
            "按 Metrodroid 的 Ultralight 页面 4 签名识别；只读公开页面。")) { pages ->
            val companyId = bits(pages, 128, 4)
            // Bit offset 128 is byte 16, the start of page 4, so the company ID is the top four
            // bits of page 4. Offset 136 then takes the 24 bits of page-4 bytes 1 to 3.
            companyId in 1..2 && bits(pages, 136, 24) == 0x924621L
        },
        UltralightEntry(Card("MRT Ultralight", "MRT Ultralight · 雅加达 · 印度尼西亚", "MIFARE Ultralight 交通卡 · MRT", "MRT Jakarta", "雅加达", "印度尼西亚",
            "按 Metrodroid 的页面 3 签名识别；后段页面受密码保护，未尝试密码。")) { pages -> pageInt(pages, 3, 0, 4) == 0x20_4F_24_00 }
        ,
        UltralightEntry(Card("OV-chipkaart (single-use)", "OV-chipkaart 单程票 · 荷兰", "MIFARE Ultralight 交通卡 · OV-chipkaart", "OV-chipkaart", null, "荷兰",
            "按 Metrodroid 的页面 4 首字节识别；只读公开页面。")) { pages ->
            val byte = pageInt(pages, 4, 0, 1)
            // pageInt with length 1 returns only the first byte of page 4, which is byte 16 of the
            // array.
            byte == 0xC0 || byte == 0xC8
        },
        UltralightEntry(Card("Pisa Ultralight", "Pisa · 比萨 · 意大利", "MIFARE Ultralight 交通卡 · Pisa", "CTT Nord Pisa", "比萨", "意大利",
            "按 Metrodroid 的页面 4 网络 ID 0x380100 识别；只读公开页面。")) { pages ->
            pageInt(pages, 4, 0, 3) == 0x38_01_00
        },
        UltralightEntry(Card("Venezia Ultralight", "Venezia · 威尼斯 · 意大利", "MIFARE Ultralight 交通卡 · Venezia", "ACTV", "威尼斯", "意大利",
            "按 Metrodroid 的页面 3 签名识别；只读公开页面。")) { pages ->
            pageInt(pages, 3, 0, 2) in setOf(0x30_DE, 0x31_86, 0x4C_A8, 0x62_21)
        },
        UltralightEntry(Card("Troika Ultralight", "Troika · 莫斯科 · 俄罗斯", "MIFARE Ultralight 交通卡 · Troika", "Московский транспорт", "莫斯科", "俄罗斯",
            "按 Metrodroid 的页面 4 卡型位识别；只读公开页面。")) { pages ->
            bits(pages, 128, 10) in setOf(0x117L, 0x108L, 0x106L)
        },
        UltralightEntry(Card("Ventra", "Ventra · 芝加哥 · 美国", "MIFARE Ultralight 交通卡 · Ventra", "Chicago Transit Authority", "芝加哥", "美国",
            "按 Metrodroid 的 Ultralight 页面签名识别；只读公开页面。")) { pages ->
            // 页面 5 第 3 字节最高位为 0 时判为 Ventra，否则为 Compass。
            ventraFamily(pages) && pageInt(pages, 5, 2, 1) and 0x80 == 0
        },
        UltralightEntry(Card("Compass", "Compass · 温哥华 · 加拿大", "MIFARE Ultralight 交通卡 · Compass", "TransLink", "温哥华", "加拿大",
            "按 Metrodroid 的 Ultralight 页面签名识别；只读公开页面。")) { pages ->
            ventraFamily(pages) && pageInt(pages, 5, 2, 1) and 0x80 != 0
        }
    )

    /**
     * Returns the first entry, in DESFIRE order, whose rule holds for the given set of application
     * IDs.
     */
    fun matchDesfire(appIds: Set<Int>): DesfireEntry? = DESFIRE.firstOrNull { it.matches(appIds) }
    /**
     * Looks up one ID in DESFIRE_PROBES. toMap keeps the last entry for a repeated key, so a probe
     * shared by two entries would resolve to the later one.
     */
    fun matchDesfireProbe(appId: Int): DesfireEntry? = DESFIRE_PROBES[appId]
    /**
     * Probe IDs in ascending numeric order; for example, 0x10AB sorts before 0x11F2.
     */
    fun desfireProbeIds(): List<Int> = DESFIRE_PROBES.keys.sorted()
    /**
     * Matches when any of the given system codes belongs to an entry; list order breaks ties.
     */
    fun matchFelica(systemCodes: Set<Int>): FelicaEntry? = FELICA.firstOrNull { entry -> entry.systemCodes.any(systemCodes::contains) }
    fun matchFelica(code: Int): FelicaEntry? = FELICA.firstOrNull { code in it.systemCodes }
    /**
     * Tests blocks 1 and 2 against CLASSIC in order, so the ordering rule on that list applies
     * here.
     */
    fun matchClassic(block1: ByteArray, block2: ByteArray): ClassicEntry? = CLASSIC.firstOrNull { it.match(block1, block2) }
    fun matchUltralight(pages: ByteArray): UltralightEntry? = ULTRALIGHT.firstOrNull { it.match(pages) }

    /** MAD CRC8（初值 0xC7，多项式 0x1D）。*/
    fun crc8Mad(data: ByteArray): Int {
        // Each byte is XORed into the register, which is then shifted MSB first eight times. No
        // final XOR is applied.
        var crc = 0xC7
        data.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xFF)
            // The infix and binds tighter than !=, so this tests bit 7 before shifting. The 0xFF
            // mask keeps the register to eight bits.
            repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x1D) and 0xFF else (crc shl 1) and 0xFF }
        }
        return crc and 0xFF
    }

    /**
     * One MAD slot: the sector number and the 16-bit application ID read little-endian from its
     * two bytes.
     */
    data class MadEntry(val sector: Int, val aid: Int) {
        val specialLabel: String? get() = when (aid) { 0x0001 -> "缺陷扇区"; 0x0002 -> "保留"; 0x0003 -> "附加目录"; 0x0004 -> "持卡人信息"; 0x0005 -> "超出容量"; else -> null }
        /**
         * IDs 1 to 5 are the special codes labelled above; only larger IDs count as applications
         * in MadInfo.aids.
         */
        val isRegistered: Boolean get() = aid > 0x0005
    }

    /**
     * Result of parseMad. The gpb-derived flags stay null when no general purpose byte was
     * supplied.
     */
    data class MadInfo(
        val crc: Int,
        val computedCrc: Int,
        val crcValid: Boolean,
        val infoByte: Int,
        val publisherSector: Int?,
        val entries: List<MadEntry>,
        val gpb: Int?,
        val version: Int?,
        val madAvailable: Boolean?,
        val multiApplication: Boolean?,
        val nonPersonalized: Boolean
    ) {
        val aids: List<Int> get() = entries.filter(MadEntry::isRegistered).map(MadEntry::aid)
        /**
         * Builds one display line: the version label, the stored CRC with its check result, the
         * publisher sector, then each slot.
         */
        val summary: String get() {
            // Branch order matters. gpb 0x69 reports non-personalized even though its MAD bit is
            // clear, and a missing gpb is reported before the availability bit is checked.
            val versionLabel = when {
                nonPersonalized -> "未个性化"
                gpb == null -> "版本未知"
                madAvailable == false -> "MAD 未启用"
                version == 1 -> "v1"
                version == 2 -> "v2"
                else -> "版本未知"
            }
            // On a mismatch the computed value is shown so it can be compared with the stored one.
            val crcLabel = if (crcValid) "通过" else "失败（应为 %02X）".format(computedCrc)
            val parts = mutableListOf("$versionLabel · CRC ${crc.toString(16).uppercase(Locale.ROOT).padStart(2, '0')} $crcLabel")
            publisherSector?.let { parts += "发行方扇区 $it" }
            // With no slots and a failed CRC, nothing is added, leaving only the version and CRC
            // part.
            if (entries.isEmpty()) {
                if (crcValid) parts += "无已注册应用"
            } else {
                // AIDs print as four hex digits, so sector 3 with ID 0x0301 gives S3=0301. Special
                // IDs append their label.
                parts += entries.joinToString(" ") { entry -> "S${entry.sector}=${entry.aid.toString(16).uppercase(Locale.ROOT).padStart(4, '0')}" + entry.specialLabel?.let { "（$it）" }.orEmpty() }
            }
            return parts.joinToString(" · ")
        }
    }

    /**
     * Decoded block 0: four UID bytes, their stored BCC beside the value computed from them, SAK,
     * ATQA, and the remaining eight bytes as hex.
     */
    data class ManufacturerBlock(
        val uidHex: String,
        val bcc: Int,
        val expectedBcc: Int,
        val bccValid: Boolean,
        val sak: Int,
        val atqa: Int,
        val manufacturerHex: String
    )

    /**
     * Returns null unless both blocks hold at least 16 bytes. gpb is optional and only affects the
     * version, the publisher width and the flags.
     */
    fun parseMad(block1: ByteArray, block2: ByteArray, gpb: Int? = null): MadInfo? {
        if (block1.size < 16 || block2.size < 16) return null
        val crc = block1[0].toInt() and 0xFF
        val infoByte = block1[1].toInt() and 0xFF
        /**
         * The CRC covers 31 bytes: the info byte, block-1 bytes 2 to 15, and all of block 2. The
         * stored CRC in block-1 byte 0 is left out.
         */
        val toHash = ByteArray(31)
        toHash[0] = block1[1]
        block1.copyInto(toHash, 1, 2, 16)
        block2.copyInto(toHash, 15, 0, 16)
        val computed = crc8Mad(toHash)
        /**
         * A version is read only when gpb bit 7 is set. The low two bits then give 1 or 2, and any
         * other value gives null; for gpb 0xC1 this yields version 1.
         */
        val version = gpb?.takeIf { it and 0x80 != 0 }?.and(0x03)?.let { when (it) { 1 -> 1; 2 -> 2; else -> null } }
        /**
         * Version 2 reads the publisher sector from the low six bits of the info byte, while other
         * cases use the low four. Zero means no publisher.
         */
        val publisher = (if (version == 2) infoByte and 0x3F else infoByte and 0x0F).takeIf { it != 0 }
        val entries = buildList {
            // Block-1 bytes 2 to 15 hold sectors 1 to 7, and block 2 holds sectors 8 to 15, two
            // bytes each, low byte first: bytes 01 03 give ID 0x0301. Slots holding 0x0000 or
            // 0xFFFF are dropped afterwards.
            repeat(7) { index -> add(MadEntry(index + 1, (block1[index * 2 + 2].toInt() and 0xFF) or ((block1[index * 2 + 3].toInt() and 0xFF) shl 8))) }
            repeat(8) { index -> add(MadEntry(index + 8, (block2[index * 2].toInt() and 0xFF) or ((block2[index * 2 + 1].toInt() and 0xFF) shl 8))) }
        }.filter { it.aid != 0 && it.aid != 0xFFFF }
        /**
         * madAvailable and multiApplication come from gpb bits 7 and 6. nonPersonalized is true
         * only for exactly 0x69.
         */
        return MadInfo(crc, computed, crc == computed, infoByte, publisher, entries, gpb, version, gpb?.and(0x80)?.let { it != 0 }, gpb?.and(0x40)?.let { it != 0 }, gpb == 0x69)
    }

    /**
     * Unlike parseMad, this reads the version from the low bits without checking bit 7. For 0x69
     * the label reads MAD1, not enabled, multi-application and non-personalized, because bit 6 and
     * the low bit are set but bit 7 is clear.
     */
    fun gpbLabel(gpb: Int): String {
        val available = gpb and 0x80 != 0
        val multi = gpb and 0x40 != 0
        val version = when (gpb and 0x03) { 1 -> "MAD1"; 2 -> "MAD2"; else -> "MAD 版本未知" }
        return "%02Xh · %s · %s · %s%s".format(gpb, version, if (available) "MAD 可用" else "MAD 未启用", if (multi) "多应用" else "单应用", if (gpb == 0x69) " · 非个性化" else "")
    }

    fun parseManufacturerBlock(block0: ByteArray): ManufacturerBlock? {
        if (block0.size < 16) return null
        val bcc = block0[4].toInt() and 0xFF
        // The BCC is the XOR of the four UID bytes: 01 02 03 04 gives 0x04.
        val expected = (0..3).fold(0) { acc, index -> acc xor (block0[index].toInt() and 0xFF) }
        // ATQA is assembled low byte first from bytes 6 and 7.
        return ManufacturerBlock(Hex.string(block0.copyOfRange(0, 4)), bcc, expected, bcc == expected,
            block0[5].toInt() and 0xFF, (block0[6].toInt() and 0xFF) or ((block0[7].toInt() and 0xFF) shl 8), Hex.string(block0.copyOfRange(8, 16)))
    }

    /**
     * Known SAK values map to card families; anything else is unclassified.
     */
    fun sakLabel(sak: Int): String = when (sak) {
        0x08 -> "MIFARE Classic 1K"
        0x18 -> "MIFARE Classic 4K"
        0x09 -> "MIFARE Mini"
        0x20 -> "ISO-DEP（CPU 卡）"
        0x28 -> "ISO-DEP + MIFARE Classic 1K 兼容"
        0x38 -> "ISO-DEP + MIFARE Classic 4K 兼容"
        else -> "未归类"
    }

    /**
     * Needs at least seven pages (28 bytes), because page 6 is the highest page read.
     */
    private fun ventraFamily(pages: ByteArray): Boolean {
        if (pages.size < 28) return false
        val signature = pageInt(pages, 4, 0, 3)
        return (signature == 0x0A_04_00 || signature == 0x0A_08_00) &&
            pageInt(pages, 5, 1, 1) == 1 &&
            pageInt(pages, 5, 3, 1) == 0 &&
            pageInt(pages, 6, 0, 3) == 0
    }

    /**
     * Reads length bytes big-endian, starting at byte page*4+offset; page 4, offset 0, length 3
     * reads bytes 16 to 18. Returns -1 when any byte falls outside the array or when length is not
     * positive.
     */
    private fun pageInt(pages: ByteArray, page: Int, offset: Int, length: Int): Int {
        val start = page * 4 + offset
        if (start < 0 || length <= 0 || start + length > pages.size) return -1
        return (0 until length).fold(0) { acc, index -> (acc shl 8) or (pages[start + index].toInt() and 0xFF) }
    }

    /**
     * Reads length bits most significant first, where bit 0 is the top bit of byte 0, and returns
     * them as a Long. Returns -1 when the range runs past the array.
     */
    private fun bits(data: ByteArray, offset: Int, length: Int): Long {
        // (offset+length+7)/8 is the byte count needed to cover the last bit: offset 128 with
        // length 10 needs 18 bytes.
        if (offset < 0 || length <= 0 || (offset + length + 7) / 8 > data.size) return -1L
        return (0 until length).fold(0L) { acc, index ->
            val bit = offset + index
            (acc shl 1) or ((data[bit / 8].toInt() ushr (7 - bit % 8)) and 1).toLong()
        }
    }
}
