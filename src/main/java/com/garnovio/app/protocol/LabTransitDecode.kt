package com.garnovio.app.protocol

import com.garnovio.app.data.TransitDatabase

/**
 * Turns raw journey and fare record bytes into readable decode lines for the lab,
 * using TransitParsing's helpers (bcd / preferredTypes).
 *
 * Station resolution goes through the local station library; when nothing matches,
 * the lookup's candidates are listed. City source chain:
 * journey = 1E tail city → terminal first 4 digits → card issuance city;
 * fare = card issuance city → terminal first 4 digits (the 18 record carries no city).
 */
object LabTransitDecode {

    fun journey(data: ByteArray, db: TransitDatabase?, cardCityCode: String?): List<LabLine> {
        // Both decoders return nothing for short input. This one needs at least 17 bytes, because
        // the raw station code is read from bytes 10 through 16 and the subtype from byte 9.
        if (data.size < 17) return emptyList()
        val subtype = data[9].toInt().and(0xff)
        val machineNo = TransitParsing.bcd(data, 3, 9)
        // If the BCD decode of bytes 3–8 comes back blank, the terminal falls back to the plain
        // hex of those same bytes. Lookup and display therefore always get a non-empty terminal
        // string.
        val terminal = machineNo.ifBlank { Hex.string(data.copyOfRange(3, 9.coerceAtMost(data.size))) }
        val usageCity = TransitParsing.journeyUsageCity(data, db)
        // The terminal prefix only counts as a city when it is exactly four characters long and
        // the loaded database knows it under the TU standard. With no database, prefixCity is
        // always null.
        val prefixCity = terminal.take(4).takeIf {
            it.length == 4 && db?.isKnownCity("TU", it) == true
        }
        val cityCode = usageCity ?: prefixCity ?: cardCityCode
        // The source label is chosen in the same precedence order as cityCode, so it always names
        // whichever value actually supplied the city.
        val source = when {
            usageCity != null -> "1E 尾部城市码"
            prefixCity != null -> "终端前 4 位"
            cardCityCode != null -> "发卡城市（兜底）"
            else -> "无"
        }
        // The seven bytes 10–16 give a 14-character hex code. Lookup tries it first as a
        // whole-string candidate, then the terminal string.
        val rawCode = Hex.string(data.copyOfRange(10, 17))
        val lookup = db?.lookup(
            standard = "TU",
            cityCode = cityCode,
            rawCandidates = listOf(rawCode, terminal),
            preferredTypes = TransitParsing.preferredTypesForSubtype(subtype),
            codeField = rawCode,
            terminal = terminal,
        )

        // Only bus records (subtypes 0x02 / 0x13) get their hex line number shown in
        // decimal; metro codes pack line and station together and are left as is.
        val lineHex = Hex.string(data.copyOfRange(10, 12))
        val busLine = when (subtype) {
            // For bus subtypes, the two line bytes are also rendered by Hex.decimal. The raw hex
            // in lineHex is kept and printed in front of that result.
            0x02, 0x13 -> Hex.decimal(data.copyOfRange(10, 12))
            else -> null
        }
        return buildList {
            add(LabLine("  城市/表", cityText("TU", cityCode, source, cardCityCode, terminal, lookup)))
            add(LabLine("  解析", resolutionText(lookup, cityCode)))
            add(LabLine("  线路码", buildString {
                append(lineHex)
                if (busLine != null) {
                    append(" → ").append(busLine).append("（公交：十六进制线路号转十进制）")
                } else {
                    append("（非公交记录，地铁为线路+站点打包码，不折算）")
                }
                if (data.size >= 14) append(" · 12-13 字节 ").append(Hex.string(data.copyOfRange(12, 14)))
                if (data.size >= 16) append(" · 14-15 字节 ").append(Hex.string(data.copyOfRange(14, 16)))
            }))
            // The candidate list is added only when a database was loaded and no candidate
            // matched. An unloaded database therefore yields two lines, not three.
            if (lookup != null && lookup.matched == null) {
                add(LabLine("  候选", candidatesText(lookup)))
            }
        }
    }

    fun fare(data: ByteArray, db: TransitDatabase?, cardCityCode: String?): List<LabLine> {
        // The fare decoder requires 23 bytes, although the only bytes it reads here are the six
        // terminal bytes 10–15.
        if (data.size < 23) return emptyList()
        val terminalPrefix = TransitParsing.bcd(data, 10, 16)
        val terminal = terminalPrefix.ifBlank { Hex.string(data.copyOfRange(10, 16)) }
        val terminalCity = terminalPrefix.take(4).takeIf {
            it.length == 4 && db?.isKnownCity("TU", it) == true
        }
        // The precedence here is the reverse of journey: a known card city always wins, and the
        // terminal prefix is used only when no card city was passed.
        val cityCode = cardCityCode ?: terminalCity
        val source = when {
            cardCityCode != null -> "发卡城市（18 无城市字段）"
            terminalCity != null -> "终端前 4 位"
            else -> "无"
        }
        // The arguments are positional. If the BCD decode is blank, the first candidate is an
        // empty string and only the hex form can match.
        val lookup = db?.lookup(
            "TU", cityCode, listOf(terminalPrefix, Hex.string(data.copyOfRange(10, 16))), terminal = terminal,
        )
        return buildList {
            add(LabLine("  城市/表", cityText("TU", cityCode, source, cardCityCode, terminal, lookup)))
            add(LabLine("  解析", resolutionText(lookup, cityCode)))
            if (lookup != null && lookup.matched == null) {
                add(LabLine("  候选", candidatesText(lookup)))
            }
        }
    }

    private fun cityText(
        standard: String,
        cityCode: String?,
        source: String,
        cardCityCode: String?,
        terminal: String,
        lookup: TransitDatabase.Lookup?,
    ): String = buildString {
        append("使用城市 ")
        if (cityCode == null) {
            append("未知")
        } else {
            append(cityCode).append("（").append(lookup?.cityName ?: "未收录").append("）")
        }
        append(" · 来源 ").append(source)
        // The card city is listed separately only when it is non-blank and differs from the city
        // in use, for example when a record or terminal prefix overrode it.
        if (!cardCityCode.isNullOrBlank() && cardCityCode != cityCode) {
            append(" · 发卡城市 ").append(cardCityCode)
        }
        append(" · 终端 ").append(terminal.ifBlank { "—" })
        append(" · ")
        // The table description works in three tiers: no lookup means the library is not loaded;
        // no table for the standard; otherwise the table's standard, its row count and its
        // extraction rules.
        when {
            lookup == null -> append("未加载站点库")
            !lookup.hasTable -> append("$standard 站点表未收录")
            else -> {
                append(lookup.tableStandard ?: standard).append(" 表 ").append(lookup.tableRows).append(" 行")
                if (lookup.rules.isEmpty()) {
                    append(" · 无取位规则（仅整串）")
                } else {
                    append(" · 规则 ").append(lookup.rules.joinToString(" ") { ruleText(it) })
                }
            }
        }
    }

    /**
     * The city check comes first, so an unknown city is reported even when the database is loaded.
     * The "not loaded" message appears only once a city is known.
     */
    private fun resolutionText(lookup: TransitDatabase.Lookup?, cityCode: String?): String = when {
        cityCode == null -> "未命中：城市未知（记录里没有已知城市码）"
        lookup == null -> "未命中：站点库未加载"
        !lookup.hasTable -> "未命中：城市 $cityCode 未收录站点表"
        lookup.matched != null -> {
            val m = lookup.matched
            buildString {
                if (!m.line.isNullOrBlank()) append(m.line).append(" ")
                append(m.station.ifBlank { "（站点未知）" })
                if (!m.type.isNullOrBlank()) append(" · ").append(m.type)
                append(" · 命中码 ").append(m.code)
            }
        }
        else -> "未命中：${lookup.candidates.size} 个候选都没有整串命中"
    }

    private fun candidatesText(lookup: TransitDatabase.Lookup): String = buildString {
        // Whole-string candidates are joined with spaces. "无" replaces the text only when that
        // join is blank.
        append(lookup.candidates.joinToString(" ").ifBlank { "无" })
        if (lookup.ruleCandidates.isNotEmpty()) {
            append(" · 规则取位 ").append(lookup.ruleCandidates.joinToString(" "))
        }
    }

    private fun ruleText(rule: TransitDatabase.CodeRule): String {
        // A rule with source code, ranges 2–6 and 8–10 renders as "code 2-6+8-10". Without end2 it
        // renders as "code 2-6".
        val second = if (rule.end2 != null) "+${rule.start2}-${rule.end2}" else ""
        return "${rule.source} ${rule.start1}-${rule.end1}$second"
    }
}
