/*
 * Turns scanned machine-readable-zone text into an MrzDocument. It first probes the first 30
 * characters for the Chinese permit layouts (CR, CT, then CS/CD cards), and only then falls back
 * to an ICAO TD1, TD2 or TD3 parse chosen by total length. Each parser cuts fixed columns,
 * compares check digits with EmrtdCrypto.checkDigit, splits the name field and converts YYMMDD
 * dates. The mismatches are not rejected but folded into a single validity flag. The remaining
 * public functions map the parsed codes to labels, titles and a DocumentKind.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.DocumentKind
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

object EmrtdMrz {
    /**
     * Cycling weights used only by checkDigitSkippingFillers; all other check digits come from
     * EmrtdCrypto.checkDigit.
     */
    private val WEIGHTS = intArrayOf(7, 3, 1)

    fun parse(raw: String): MrzDocument? {
        // Line breaks and spaces are dropped, so all lines are joined into one string and every
        // column below is an offset into that joined text.
        val clean = raw.uppercase(Locale.US).filter { it.isLetterOrDigit() || it == '<' }
        // The Chinese probes must run before the length switch because their records can have TD
        // lengths too. Each probe needs at least 60 characters but inspects only the first line.
        if (clean.length >= 60 && clean.substring(0, 30).startsWith("CR") &&
            isChinesePermitLayout(clean.substring(0, 30), 9)) {
            return parseChinesePermit(clean, MrzFormat.CN_HOME_RETURN, "CR", 9, 30)
        }
        if (clean.length >= 60 && clean.substring(0, 30).startsWith("CT") &&
            isChinesePermitLayout(clean.substring(0, 30), 8)) {
            return parseChinesePermit(clean, MrzFormat.CN_TAIWAN, "CT", 8, 26)
        }
        if (clean.length >= 60 && isCnCard(clean.substring(0, 30))) {
            return parseCnCard(clean)
        }
        // Exact lengths pick a format; other lengths above 88 are read as TD3, and 73 to 87 as
        // TD1, which the length check below then rejects if too short. Anything of 72 or less that
        // is not exactly 72 returns null.
        val format = when (clean.length) {
            90 -> MrzFormat.TD1
            72 -> MrzFormat.TD2
            88 -> MrzFormat.TD3
            else -> when {
                clean.length > 88 -> MrzFormat.TD3
                clean.length > 72 -> MrzFormat.TD1
                else -> return null
            }
        }
        if (clean.length < format.lineCount * format.lineLength) return null
        val lines = (0 until format.lineCount).map {
            clean.substring(it * format.lineLength, (it + 1) * format.lineLength)
        }
        return when (format) {
            MrzFormat.CN_CARD -> parseCnCard(clean)
            MrzFormat.CN_HOME_RETURN -> null
            MrzFormat.CN_TAIWAN -> null
            MrzFormat.TD1 -> parseTd1(lines)
            MrzFormat.TD2 -> parseTd2(lines)
            MrzFormat.TD3 -> parseTd3(lines)
        }
    }

    /**
     * Accepts a first line only when it is exactly 30 characters, starts with CS or CD, has
     * fillers at columns 12 and 20, and all three field check digits match (number 2–10 → 11,
     * expiry 13–18 → 19, birth 21–26 → 27).
     */
    fun isCnCard(first: String): Boolean {
        if (first.length != 30 || (!first.startsWith("CS") && !first.startsWith("CD"))) return false
        if (first[12] != '<' || first[20] != '<') return false
        val number = first.substring(2, 11)
        val expiry = first.substring(13, 19)
        val birth = first.substring(21, 27)
        if (number.any { !it.isLetterOrDigit() } || !expiry.all { it.isDigit() } || !birth.all { it.isDigit() }) return false
        return EmrtdCrypto.checkDigit(number) == first[11] &&
            EmrtdCrypto.checkDigit(expiry) == first[19] &&
            EmrtdCrypto.checkDigit(birth) == first[27]
    }

    private fun parseCnCard(clean: String): MrzDocument {
        // Truncating or padding to 90 lets a 60–89 character record still yield three 30-column
        // lines.
        val record = clean.take(90).padEnd(90, '<')
        val lines = (0 until 3).map { record.substring(it * 30, (it + 1) * 30) }
        val l1 = lines[0]
        val number = l1.substring(2, 11)
        val expiryRaw = l1.substring(13, 19)
        val birthRaw = l1.substring(21, 27)
        // The fourth check is a composite over columns 2–27 with fillers skipped, compared with
        // column 29.
        val checks = listOf(
            EmrtdCrypto.checkDigit(number) == l1[11],
            EmrtdCrypto.checkDigit(expiryRaw) == l1[19],
            EmrtdCrypto.checkDigit(birthRaw) == l1[27],
            checkDigitSkippingFillers(l1.substring(2, 28)) == l1[29]
        )
        val (surname, given) = parseCnCardName(lines[1])
        // An empty string is passed where the TD parsers pass a single-column character, and null
        // where they pass the optional data.
        return MrzDocument(MrzFormat.CN_CARD, lines, l1.substring(0, 2), "CHN", surname, given,
            number, "CHN", parseDate(birthRaw, true), "", parseDate(expiryRaw, false), null, checks.all { it })
    }

    private fun parseCnCardName(line: String): Pair<String, String> {
        // The name occupies the last 18 columns of the second line; shorter lines give empty
        // names.
        if (line.length < 18) return "" to ""
        return splitNames(line.takeLast(18))
    }

    /**
     * The number starts at column 2 and is 9 characters for CR and 8 for CT. Expiry is 15–20 with
     * its digit at 21, column 22 must be M, F or filler, and birth is 23–28 with its digit at 29.
     */
    private fun isChinesePermitLayout(first: String, numberLength: Int): Boolean {
        if (first.length < 30) return false
        val split = 2 + numberLength
        val number = first.substring(2, split)
        if (number.any { !it.isLetterOrDigit() }) return false
        val expiry = first.substring(15, 21)
        val birth = first.substring(23, 29)
        if (!expiry.all { it.isDigit() } || !birth.all { it.isDigit() }) return false
        if (first[22] !in "MF<") return false
        if (EmrtdCrypto.checkDigit(expiry) != first[21]) return false
        if (EmrtdCrypto.checkDigit(birth) != first[29]) return false
        // For the 8-character number, column 10 is only checked when it holds a digit; a letter or
        // filler there is accepted.
        return if (numberLength == 9) {
            EmrtdCrypto.checkDigit(number) == first[11]
        } else {
            val digit = first[10]
            !digit.isDigit() || EmrtdCrypto.checkDigit(number) == digit
        }
    }

    // Splits a permit record into three 30-character lines, padding short name lines with fillers.
    private fun chinesePermitLines(clean: String): List<String> {
        val record = clean.take(90)
        if (record.length == 90) {
            return (0 until 3).map { record.substring(it * 30, (it + 1) * 30) }
        }
        if (record.length in 60..89) {
            // When column 59 is a digit, the third line starts at 60. Otherwise the last 30
            // characters are taken as the third line. For example, an 80-character record with a
            // letter at 59 gives a 20-character second line padded to 30.
            val passportStart = if (record[59].isDigit()) 60 else record.length - 30
            if (passportStart in 30..60) {
                val second = record.substring(30, passportStart)
                val third = record.substring(passportStart)
                if (third.length <= 30) {
                    return listOf(record.substring(0, 30), second.padEnd(30, '<'), third.padEnd(30, '<'))
                }
            }
        }
        // Fallback for records under 60 characters: pad to 90 and cut evenly.
        return (0 until 3).map { record.padEnd(90, '<').substring(it * 30, (it + 1) * 30) }
    }

    private fun parseChinesePermit(
        clean: String,
        format: MrzFormat,
        code: String,
        numberLength: Int,
        nameLength: Int,
    ): MrzDocument {
        val lines = chinesePermitLines(clean)
        val l1 = lines[0]
        // Reuses the probe's column layout, but a failed digit here only clears the validity flag
        // instead of rejecting the record.
        val numberEnd = 2 + numberLength
        val number = l1.substring(2, numberEnd)
        val expiryRaw = l1.substring(15, 21)
        val birthRaw = l1.substring(23, 29)
        val checks = buildList {
            add(EmrtdCrypto.checkDigit(expiryRaw) == l1[21])
            add(EmrtdCrypto.checkDigit(birthRaw) == l1[29])
            if (numberLength == 9) add(EmrtdCrypto.checkDigit(number) == l1[11])
            else if (l1[10].isDigit()) add(EmrtdCrypto.checkDigit(number) == l1[10])
        }
        // The names come from the third line, limited to 30 columns for CR and 26 for CT.
        val names = lines[2].take(nameLength)
        val (surname, given) = splitNames(names)
        return MrzDocument(format, lines, code, "CHN", surname, given, number, "CHN",
            parseDate(birthRaw, true), l1[22].toString(), parseDate(expiryRaw, false),
            null, checks.all { it })
    }

    // 7-3-1 weighted check digit where filler characters are skipped and do not advance the weight.
    private fun checkDigitSkippingFillers(input: String): Char {
        // The pair carries the running sum and the weight position. For input "A1<2": A=10×7, 1×3,
        // filler skipped, 2×1 gives 75, so the result is '5'.
        val checksum = input.fold(0 to 0) { (sum, index), c ->
            when (c) {
                '<' -> sum to index
                else -> {
                    val value = when {
                        c.isDigit() -> c - '0'
                        // Other non-filler characters count as 0 but still advance the weight.
                        c in 'A'..'Z' -> c - 'A' + 10
                        else -> 0
                    }
                    (sum + value * WEIGHTS[index % 3]) to (index + 1)
                }
            }
        }.first
        return '0' + checksum % 10
    }

    private fun parseTd3(lines: List<String>): MrzDocument {
        val l1 = lines[0]
        val l2 = lines[1]
        // The name field runs from column 5 to the end of line one; "<" fillers are stripped from
        // every code field.
        val (surname, given) = splitNames(l1.substring(5))
        val number = l2.substring(0, 9)
        val birthRaw = l2.substring(13, 19)
        val expiryRaw = l2.substring(21, 27)
        // Line two holds the number 0–8 (digit 9), birth 13–18 (digit 19) and expiry 21–26 (digit
        // 27). Only these three digits feed the validity flag.
        val checks = listOf(EmrtdCrypto.checkDigit(number) == l2[9], EmrtdCrypto.checkDigit(birthRaw) == l2[19], EmrtdCrypto.checkDigit(expiryRaw) == l2[27])
        // Optional data at columns 28–41 becomes null when it is only fillers.
        return MrzDocument(MrzFormat.TD3, lines, l1.substring(0, 2).replace("<", ""), l1.substring(2, 5).replace("<", ""), surname, given, number.replace("<", ""), l2.substring(10, 13).replace("<", ""), parseDate(birthRaw, true), l2[20].toString(), parseDate(expiryRaw, false), l2.substring(28, 42).replace("<", "").ifBlank { null }, checks.all { it })
    }

    private fun parseTd1(lines: List<String>): MrzDocument {
        val l1 = lines[0]; val l2 = lines[1]; val (surname, given) = splitNames(lines[2])
        // TD1 keeps the number on line one (digit at 14) with optional data 15–29. Birth, expiry
        // and nationality are on line two, and names on line three.
        val number = l1.substring(5, 14)
        val birthRaw = l2.substring(0, 6)
        val expiryRaw = l2.substring(8, 14)
        val checks = listOf(EmrtdCrypto.checkDigit(number) == l1[14], EmrtdCrypto.checkDigit(birthRaw) == l2[6], EmrtdCrypto.checkDigit(expiryRaw) == l2[14])
        return MrzDocument(MrzFormat.TD1, lines, l1.substring(0, 2).replace("<", ""), l1.substring(2, 5).replace("<", ""), surname, given, number.replace("<", ""), l2.substring(15, 18).replace("<", ""), parseDate(birthRaw, true), l2[7].toString(), parseDate(expiryRaw, false), l1.substring(15, 30).replace("<", "").ifBlank { null }, checks.all { it })
    }

    private fun parseTd2(lines: List<String>): MrzDocument {
        val l1 = lines[0]; val l2 = lines[1]; val (surname, given) = splitNames(l1.substring(5))
        // Same line-two layout as TD3, except that the optional data ends at column 34.
        val number = l2.substring(0, 9)
        val birthRaw = l2.substring(13, 19)
        val expiryRaw = l2.substring(21, 27)
        val checks = listOf(EmrtdCrypto.checkDigit(number) == l2[9], EmrtdCrypto.checkDigit(birthRaw) == l2[19], EmrtdCrypto.checkDigit(expiryRaw) == l2[27])
        return MrzDocument(MrzFormat.TD2, lines, l1.substring(0, 2).replace("<", ""), l1.substring(2, 5).replace("<", ""), surname, given, number.replace("<", ""), l2.substring(10, 13).replace("<", ""), parseDate(birthRaw, true), l2[20].toString(), parseDate(expiryRaw, false), l2.substring(28, 35).replace("<", "").ifBlank { null }, checks.all { it })
    }

    private fun splitNames(field: String): Pair<String, String> {
        // "SMITH<<JOHN<PAUL" gives "SMITH" and "JOHN PAUL". Without "<<" the whole field is the
        // surname.
        val index = field.indexOf("<<")
        if (index < 0) return field.replace("<", " ").trim() to ""
        return field.substring(0, index).replace("<", " ").trim() to
            field.substring(index + 2).replace("<", " ").trim()
    }

    private fun parseDate(raw: String, birth: Boolean): LocalDate? {
        // Non-digit or wrong-length input yields null instead of throwing.
        if (raw.length != 6 || !raw.all { it.isDigit() }) return null
        val yy = raw.substring(0, 2).toInt()
        // Birth years later than the current two-digit year go to the 1900s. With a current
        // two-digit year of 30, "45" becomes 1945 and "12" becomes 2012. Expiry years below 80 are
        // 20xx, otherwise 19xx.
        val year = if (birth) {
            val current = LocalDate.now().year % 100
            if (yy > current) 1900 + yy else 2000 + yy
        } else if (yy < 80) 2000 + yy else 1900 + yy
        // STRICT resolution with "uuuu" rejects impossible days such as month 02 day 30, and the
        // resulting exception becomes null.
        return runCatching { LocalDate.parse("%04d%s".format(year, raw.substring(2)), DateTimeFormatter.ofPattern("uuuuMMdd", Locale.US).withResolverStyle(ResolverStyle.STRICT)) }.getOrNull()
    }

    fun countryName(code: String) = when (code.uppercase(Locale.US)) {
        "HKG" -> "中国香港"; "MAC" -> "中国澳门"; "TWN" -> "中国台湾"; "CHN" -> "中国"
        "USA" -> "美国"; "JPN" -> "日本"; "KOR" -> "韩国"; "SGP" -> "新加坡"
        "GBR" -> "英国"; "FRA" -> "法国"; "DEU" -> "德国"; "AUS" -> "澳大利亚"; "CAN" -> "加拿大"
        "THA" -> "泰国"; "MYS" -> "马来西亚"; "RUS" -> "俄罗斯"; "IND" -> "印度"; "BRA" -> "巴西"
        "NLD" -> "荷兰"; "ITA" -> "意大利"; "ESP" -> "西班牙"; "CHE" -> "瑞士"; "NZL" -> "新西兰"
        else -> code.uppercase(Locale.US).ifBlank { "未知" }
    }

    fun inferKind(
        requested: DocumentKind,
        documentCode: String,
        issuingState: String,
        documentNumber: String,
        format: MrzFormat? = null,
    ): DocumentKind {
        val code = documentCode.uppercase(Locale.US)
        // Permit formats and codes win even over an explicit request; a CN_CARD format whose code
        // is neither CS nor CD falls back to the requested kind.
        if (format == MrzFormat.CN_HOME_RETURN || code == "CR") return DocumentKind.HOME_RETURN
        if (format == MrzFormat.CN_TAIWAN || code == "CT") return DocumentKind.TAIWAN_COMPATRIOT
        if (format == MrzFormat.CN_CARD || code in setOf("CS", "CD")) {
            return when (code) {
                "CS" -> DocumentKind.HK_MACAO
                "CD" -> DocumentKind.TAIWAN
                else -> requested
            }
        }
        // Only AUTO requests reach the heuristics below: a "P" document code means passport, and
        // for CHN issuers the first number character picks the permit type.
        if (requested != DocumentKind.AUTO) return requested
        val number = documentNumber.uppercase(Locale.US)
        if (code.startsWith("P")) return DocumentKind.PASSPORT
        if (issuingState.uppercase(Locale.US) == "CHN") return when {
            number.firstOrNull() == 'C' -> DocumentKind.HK_MACAO
            number.firstOrNull() == 'L' || number.firstOrNull() == 'T' -> DocumentKind.TAIWAN
            else -> DocumentKind.AUTO
        }
        return DocumentKind.AUTO
    }

    fun formatLabel(mrz: MrzDocument) = when (mrz.format) {
        MrzFormat.CN_HOME_RETURN -> "2012 版港澳居民来往内地通行证机读码"
        MrzFormat.CN_TAIWAN -> "2015 版台湾居民来往大陆通行证机读码"
        MrzFormat.CN_CARD -> when (mrz.documentCode.uppercase(Locale.US)) {
            "CS" -> "2014 版往来港澳通行证机读码"
            "CD" -> "2015 版往来台湾通行证机读码"
            else -> "中国通行证机读码"
        }
        else -> "ICAO 9303 ${mrz.format.display}"
    }

    fun title(kind: DocumentKind, issuingState: String) = when (kind) {
        DocumentKind.HOME_RETURN -> "港澳居民来往内地通行证"
        DocumentKind.TAIWAN_COMPATRIOT -> "台湾居民来往大陆通行证"
        // A CHN issuer gets the national title for each kind; other issuers get a generic
        // travel-document title.
        DocumentKind.PASSPORT -> if (issuingState.uppercase(Locale.US) == "CHN") "中华人民共和国护照" else "电子护照"
        DocumentKind.HK_MACAO -> if (issuingState.uppercase(Locale.US) == "CHN") "往来港澳通行证" else "电子旅行证件"
        DocumentKind.TAIWAN -> if (issuingState.uppercase(Locale.US) == "CHN") "往来台湾通行证" else "电子旅行证件"
        DocumentKind.AUTO -> if (issuingState.uppercase(Locale.US) == "CHN") "中华人民共和国电子证件" else "电子旅行证件"
    }
}
