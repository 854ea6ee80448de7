package com.garnovio.app.data

import android.content.Context
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

/**
 * In-memory reference data for the TU / CU transit standards, loaded from
 * CSV files under assets/data.
 *
 * Tables:
 *  - city codes -> name/province (per city-code namespace)
 *  - card number prefix -> card type name
 *  - station seed: (standard, city code, terminal code) -> station
 *  - per-city rules that slice station codes out of the code field or terminal id
 */
class TransitDatabase private constructor(
    private val tuCities: Map<String, City>,
    private val cuCities: Map<String, City>,
    private val cardNames: Map<String, String>,
    private val stationsByCity: Map<String, List<Station>>,
    // City code -> rules that slice candidate station codes out of the code
    // field or the terminal id of that city.
    private val codeRules: Map<String, List<CodeRule>> = emptyMap()
) {
    data class City(
        val code: String,
        val province: String,
        val name: String,
        val nameEn: String? = null
    )

    data class Station(
        val standard: String,   // "TU" or "CU"
        val cityCode: String,
        val city: String,
        val type: String,       // station type, used for preferred-type scoring
        val code: String,       // code matched against lookup candidates
        val line: String,       // line name
        val station: String     // station (terminal) name; may be blank
    )

    data class CodeRule(
        val source: String,   // "code" or "terminal"
        val start1: Int, val end1: Int,
        val start2: Int?, val end2: Int?
    )

    data class Lookup(
        val standard: String,
        val cityCode: String?,
        val cityName: String?,
        val tableStandard: String?,
        val tableRows: Int,
        val rules: List<CodeRule>,
        val candidates: List<String>,
        val ruleCandidates: List<String>,
        val matched: Station?
    ) {
        val hasTable: Boolean
            get() = tableRows > 0

        val hasRule: Boolean
            get() = rules.isNotEmpty()
    }

    fun city(protocolCode: String, code: String?): City? {
        // Codes are padded to four characters with leading zeros, so " 21" and "0021" find the
        // same city. Longer codes are left unchanged.
        val normalized = code?.takeIf { it.isNotBlank() }?.let { normalizeCode(it) } ?: return null
        val preferred = if (protocolCode == "CU") cuCities[normalized] else tuCities[normalized]
        // Falls back to the other standard's city table when the preferred one lacks the code.
        return preferred ?: if (protocolCode == "CU") tuCities[normalized] else cuCities[normalized]
    }

    fun cityName(protocolCode: String, code: String?): String? = city(protocolCode, code)?.name

    fun provinceName(protocolCode: String, code: String?): String? = city(protocolCode, code)?.province

    fun isKnownCity(protocolCode: String, code: String?): Boolean = city(protocolCode, code) != null

    /** True when at least one station seed is recorded for this city. */
    fun hasStations(protocolCode: String, code: String?): Boolean {
        if (code.isNullOrBlank()) return false
        val primary = stationsByCity["$protocolCode|${normalizeCode(code)}"]
        if (!primary.isNullOrEmpty()) return true
        val alternate = stationsByCity["${otherStandard(protocolCode)}|${normalizeCode(code)}"]
        return !alternate.isNullOrEmpty()
    }

    /** The number of cities for which station seeds exist. */
    fun stationCityCount(): Int =
        stationsByCity.keys.map { it.substringAfter('|') }.distinct().size

    /** Card name for the longest known prefix (8 down to 6 digits) of the card number. */
    fun cardName(cardNumber: String?): String? {
        val digits = cardNumber?.filter { it.isDigit() } ?: return null
        if (digits.length < 6) return null
        // Tries the longest prefix first. For example, a 7-digit number tries 7 digits, then 6.
        for (length in minOf(8, digits.length) downTo 6) {
            val name = cardNames[digits.take(length)]
            if (name != null) return name
        }
        return null
    }

    /**
     * Looks up a station for a city from a list of code candidates (raw forms,
     * hex/decimal forms, city-prefixed forms and rule-derived codes). Uses the
     * given standard's table first, then the other standard's.
     */
    fun lookup(
        standard: String,
        cityCode: String?,
        rawCandidates: List<String>,
        preferredTypes: Set<String> = emptySet(),
        codeField: String? = null,
        terminal: String? = null
    ): Lookup {
        val cityKey = cityCode?.takeIf { it.isNotBlank() }?.let { normalizeCode(it) }
        val direct = cityKey?.let { stationsByCity["$standard|$it"] }
        val fallback = cityKey?.let { stationsByCity["${otherStandard(standard)}|$it"] }
        // The other standard's table is used only when this standard has no entry for the city.
        // Stored lists are never empty, because lists are created only when a row is added.
        val pool = direct ?: fallback
        val tableStandard = when {
            direct != null -> standard
            fallback != null -> otherStandard(standard)
            else -> null
        }
        // Code rules are keyed by city alone, so they apply under either standard.
        val rules = cityKey?.let { codeRules[it] } ?: emptyList()
        val fromRules = rules.flatMap { ruleCandidates(it, codeField, terminal) }
        val candidateCodes = (rawCandidates
            .filter { it.isNotBlank() }
            .flatMap { candidateForms(it) + listOfNotNull(cityKey?.let { key -> key + it }) } + fromRules)
            .distinct()
        // Cities with code rules also accept two-character codes.
        val minCodeLength = if (rules.isEmpty()) 3 else 2
        var best: Station? = null
        var bestScore = 0L
        // A missing table gives no match and tableRows 0.
        for (station in pool.orEmpty()) {
            if (station.code.length < minCodeLength) continue
            if (candidateCodes.none { it.equals(station.code, ignoreCase = true) }) continue
            val typeBonus = if (preferredTypes.isNotEmpty() && station.type in preferredTypes) 40 else 0
            // Weights are tiered so a named station always beats an unnamed one, then a station
            // with a line, then a preferred type (40), then a longer code. For example, a named
            // station with a line, a preferred type and code "1A2B" scores 100000 + 10000 + 40 + 4
            // = 110044.
            val score = typeBonus +
                (if (station.station.isNotBlank()) 100_000L else 0L) +
                (if (station.line.isNotBlank()) 10_000L else 0L) +
                station.code.length
            // Every match scores at least its code length, so it beats the starting 0. Only a
            // strictly higher score replaces the best, so ties keep the earliest row in file
            // order.
            if (score > bestScore) {
                best = station
                bestScore = score
            }
        }
        return Lookup(
            standard = standard,
            cityCode = cityKey,
            cityName = city(standard, cityKey)?.name,
            tableStandard = tableStandard,
            tableRows = pool?.size ?: 0,
            rules = rules,
            candidates = candidateCodes,
            ruleCandidates = fromRules,
            matched = best
        )
    }

    /** The best matching station of [lookup], or null. */
    fun resolveStation(
        standard: String,
        cityCode: String?,
        rawCandidates: List<String>,
        preferredTypes: Set<String> = emptySet(),
        codeField: String? = null,
        terminal: String? = null
    ): Station? = lookup(standard, cityCode, rawCandidates, preferredTypes, codeField, terminal).matched

    private fun otherStandard(standard: String): String = if (standard == "TU") "CU" else "TU"

    private fun candidateForms(raw: String): List<String> {
        // The linked set keeps insertion order and drops repeats, such as a decimal form that
        // equals the raw text.
        val forms = linkedSetOf(raw)
        val hexOnly = raw.filter { it.isDigit() || (it.uppercaseChar() in 'A'..'F') }
        // Only candidates made entirely of hex characters (either case) are expanded. For example,
        // "00A1B2" adds "00A1", "161", "0161", "00A1B2", "41394" and "041394".
        if (hexOnly.length >= 4 && hexOnly.length == raw.length) {
            for (length in listOf(4, 6, 8)) {
                if (hexOnly.length >= length) {
                    val prefix = hexOnly.take(length)
                    forms += prefix
                    prefix.toLongOrNull(16)?.let { value ->
                        val dec = value.toString()
                        forms += dec
                        forms += dec.padStart(length, '0')
                    }
                }
            }
        }
        return forms.toList()
    }

    /** 1-based inclusive [start..end] slice of [field], or null if out of range. */
    private fun positionSlice(field: String?, start: Int, end: Int): String? {
        // Positions are 1-based and inclusive. For example, start 3 and end 5 on "ABCDEFG" give
        // "CDE".
        if (field.isNullOrBlank() || start < 1 || end < start) return null
        if (field.length < end) return null
        return field.substring(start - 1, end)
    }

    /**
     * Candidate codes produced by one rule: the first slice, plus the first
     * slice joined with the second slice when the rule has one.
     */
    private fun ruleCandidates(rule: CodeRule, codeField: String?, terminal: String?): List<String> {
        val from = if (rule.source == "terminal") terminal else codeField
        val first = positionSlice(from, rule.start1, rule.end1) ?: return emptyList()
        // The second slice is used only when both of its bounds are present and fit the field.
        val second = rule.start2?.let { start -> rule.end2?.let { end -> positionSlice(from, start, end) } }
        // For example, slices "12" and "34" give candidates "12" and "1234".
        return if (second == null) listOf(first) else listOf(first, first + second)
    }

    /** Direct lookup by exact terminal code within a city. */
    fun stationByCode(standard: String, cityCode: String, code: String): Station? {
        val key = "$standard|${normalizeCode(cityCode)}"
        // Unlike lookup, this never falls back to the other standard. It returns the first
        // matching row in file order.
        return stationsByCity[key]?.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }

    companion object {
        @Volatile private var instance: TransitDatabase? = null

        fun get(context: Context): TransitDatabase = instance ?: synchronized(this) {
            instance ?: load(context.applicationContext.assets::open).also { instance = it }
        }

        /**
         * If an asset fails to open, the exception propagates and nothing is cached, so a later
         * get() tries again.
         */
        fun load(open: (String) -> InputStream): TransitDatabase =
            TransitDatabase(
                tuCities = readCities(open("data/cities_tu.csv"), hasNameEn = true),
                cuCities = readCities(open("data/cities_cu.csv"), hasNameEn = false),
                cardNames = readCardNames(open("data/card_names.csv")),
                stationsByCity = readStations(open("data/transit_map.csv")),
                codeRules = readCodeRules(open("data/transit_code_rules.csv"))
            )

        private fun normalizeCode(code: String): String =
            code.trim().uppercase(Locale.ROOT).padStart(4, '0')

        private fun readCities(stream: InputStream, hasNameEn: Boolean): Map<String, City> {
            val result = LinkedHashMap<String, City>()
            readCsv(stream) { row ->
                if (row.size < 3 || row[0].isBlank()) return@readCsv
                val code = normalizeCode(row[0])
                // A later row with the same normalized code replaces an earlier one.
                result[code] = if (hasNameEn) {
                    // For TU rows, column 2 is the English name. Column 3, when present, is the
                    // display name; otherwise column 2 is used for both.
                    City(code, row[1], if (row.size > 3) row[3] else row[2], row.getOrNull(2))
                } else {
                    City(code, row[1], row[2])
                }
            }
            return result
        }

        private fun readCardNames(stream: InputStream): Map<String, String> {
            val result = HashMap<String, String>()
            // Columns used: prefix (0) and name (2).
            readCsv(stream) { row ->
                if (row.size < 3 || row[0].isBlank() || row[2].isBlank()) return@readCsv
                // A later row with the same prefix replaces an earlier one.
                result[row[0].trim().uppercase(Locale.ROOT)] = row[2].trim()
            }
            return result
        }

        private fun readStations(stream: InputStream): Map<String, List<Station>> {
            val result = HashMap<String, MutableList<Station>>()
            val seen = HashSet<String>()
            // Columns: standard, city code, city, type, code, line, station
            readCsv(stream) { row ->
                if (row.size < 7) return@readCsv
                val standard = row[0].trim().uppercase(Locale.ROOT)
                val cityCode = normalizeCode(row[1])
                val code = row[4].trim()
                if (standard.isBlank() || code.isBlank()) return@readCsv
                // Skip duplicate rows.
                val dedupeKey = "$standard|$cityCode|$code|${row[6]}"
                if (!seen.add(dedupeKey)) return@readCsv
                result.getOrPut("$standard|$cityCode") { mutableListOf() }
                    .add(
                        Station(
                            standard = standard,
                            cityCode = cityCode,
                            city = row[2],
                            type = row[3],
                            code = code,
                            line = row[5],
                            station = row[6]
                        )
                    )
            }
            return result
        }

        private fun readCodeRules(stream: InputStream): Map<String, List<CodeRule>> {
            val result = HashMap<String, MutableList<CodeRule>>()
            // Columns: city code, source, start1, end1, start2, end2
            readCsv(stream) { row ->
                val cityCode = row.getOrNull(0)?.trim().orEmpty()
                val source = row.getOrNull(1)?.trim()?.lowercase(Locale.ROOT).orEmpty()
                val start1 = row.getOrNull(2)?.trim()?.toIntOrNull()
                val end1 = row.getOrNull(3)?.trim()?.toIntOrNull()
                val start2 = row.getOrNull(4)?.trim()?.toIntOrNull()
                val end2 = row.getOrNull(5)?.trim()?.toIntOrNull()
                // Rows with non-numeric first-slice bounds are dropped. Missing or non-numeric
                // second bounds become null.
                if (cityCode.isBlank() || start1 == null || end1 == null) return@readCsv
                if (source != "code" && source != "terminal") return@readCsv
                result.getOrPut(normalizeCode(cityCode)) { mutableListOf() }
                    .add(CodeRule(source, start1, end1, start2, end2))
            }
            return result
        }

        private fun readCsv(stream: InputStream, onRow: (List<String>) -> Unit) {
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                reader.readLine() ?: return // the header row is skipped
                reader.forEachLine { line -> if (line.isNotBlank()) onRow(parseCsvLine(line)) }
            }
        }

        // Minimal CSV splitter with quoted fields and "" escapes.
        private fun parseCsvLine(line: String): List<String> {
            // Without quotes this is a plain split with no trimming. Trailing empty fields are
            // kept.
            if (!line.contains('"')) return line.split(',')
            val out = ArrayList<String>()
            val cur = StringBuilder()
            var quoted = false
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    // A doubled quote inside a quoted field emits one quote and skips the second.
                    c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                    // Quote characters only toggle quoting and are never appended.
                    c == '"' -> quoted = !quoted
                    c == ',' && !quoted -> { out.add(cur.toString()); cur.setLength(0) }
                    else -> cur.append(c)
                }
                i++
            }
            // The last field is always added, so "a," yields "a" and "".
            out.add(cur.toString())
            return out
        }

        /** Builds a database directly from rows, without code rules. */
        fun from(
            tuCities: Map<String, City>,
            cuCities: Map<String, City>,
            cardNames: Map<String, String>,
            stations: List<Station>
        ): TransitDatabase = TransitDatabase(
            tuCities = tuCities,
            cuCities = cuCities,
            cardNames = cardNames,
            stationsByCity = stations.groupBy { "${it.standard}|${normalizeCode(it.cityCode)}" }
        )
    }
}
