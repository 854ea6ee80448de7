/*
 * Turns a ReadReport into a record that can be saved, and turns that record back into model
 * objects. from() builds the entry: it masks the number with Hex.maskNumber, sanitizes the
 * top-level and per-application fields, clears each transaction's rawHex and stores the enum
 * values as their name strings. identity() and report() rebuild the model from those strings,
 * parsing each name inside runCatching. An unrecognized category or status becomes UNKNOWN, and an
 * unrecognized protocol name is dropped. protocolsDisplay() also skips unknown protocol names and
 * joins the rest with " · ". balanceCents, protocolsDisplay() and timeLabel() give summary values
 * for list rows without rebuilding a report.
 */
package com.garnovio.app.data

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.protocol.Hex

/**
 * 一条持久化的读取记录 —— [ReadReport] 的「能存盘」版本。
 *
 * [from] 会对卡号脱敏，并经 sanitizeFields 净化字段。
 */
data class HistoryEntry(
    val id: String,
    val scannedAt: Long,
    val title: String,
    val subtitle: String?,
    val category: String,            // CardCategory.name
    val number: String?,             // 已脱敏
    val numberLabel: String,
    val issuer: String?,
    val city: String?,
    val province: String?,
    val validFrom: String?,
    val validTo: String?,
    val cardType: String?,
    val status: String,              // CardStatus.name
    val protocols: List<String>,     // CardProtocol.name
    val country: String?,
    val note: String?,
    val fields: List<CardField>,     // 已净化
    val wallets: List<WalletInfo>,
    val applications: List<CardApplication>,
    val transactions: List<TransactionInfo>,  // 已净化
    val warnings: List<String>,
    val uid: String,
    val tech: String,
    val partial: Boolean,
) {
    /**
     * This uses the first wallet only. It is null when there are no wallets.
     */
    val balanceCents: Long? get() = wallets.firstOrNull()?.balanceCents

    /** 由存储字段重建 [CardIdentity]；无法识别的枚举名回退为 UNKNOWN 或被跳过。 */
    fun identity(): CardIdentity = CardIdentity(
        title = title,
        subtitle = subtitle,
        category = runCatching { CardCategory.valueOf(category) }.getOrDefault(CardCategory.UNKNOWN),
        number = number,
        numberLabel = numberLabel,
        numberSensitive = false,
        issuer = issuer,
        city = city,
        province = province,
        validFrom = validFrom,
        validTo = validTo,
        cardType = cardType,
        status = runCatching { CardStatus.valueOf(status) }.getOrDefault(CardStatus.UNKNOWN),
        protocols = protocols.mapNotNull { runCatching { CardProtocol.valueOf(it) }.getOrNull() },
        country = country,
        fields = fields,
        note = note,
    )

    /** 由存储字段重建 [ReadReport]。 */
    fun report(): ReadReport = ReadReport(
        uid = uid,
        tech = tech,
        scannedAtEpochMs = scannedAt,
        identity = identity(),
        wallets = wallets,
        transactions = transactions,
        applications = applications,
        warnings = warnings,
        partial = partial,
    )

    /**
     * from() is the only place in this code where masking and sanitizing happen. identity() always
     * sets numberSensitive to false and does not mask the number again.
     */
    companion object {
        // The number is masked, the top-level and per-application fields are sanitized, and every
        // transaction's rawHex is set to null. Wallets, warnings, UID and tech are kept as
        // they are. Raw files and APDU logs are not stored, so report() leaves them empty.
        fun from(report: ReadReport): HistoryEntry {
            // The id joins the scan time with the last six characters of the UID. For example,
            // time 1234 and UID "04A1B2C3D4E5F6" give "1234-D4E5F6". A UID shorter than six
            // characters is used whole. Two reads with the same millisecond and the same UID tail
            // produce the same id.
            val identity = report.identity
            return HistoryEntry(
                id = "${report.scannedAtEpochMs}-${report.uid.takeLast(6)}",
                scannedAt = report.scannedAtEpochMs,
                title = identity.title,
                subtitle = identity.subtitle,
                category = identity.category.name,
                number = identity.number?.let { Hex.maskNumber(it) },
                numberLabel = identity.numberLabel,
                issuer = identity.issuer,
                city = identity.city,
                province = identity.province,
                validFrom = identity.validFrom,
                validTo = identity.validTo,
                cardType = identity.cardType,
                status = identity.status.name,
                protocols = identity.protocols.map { it.name },
                country = identity.country,
                note = identity.note,
                fields = identity.fields.sanitizeFields(),
                wallets = report.wallets,
                applications = report.applications.map {
                    // copy() replaces only the fields list, so every other property of the
                    // application is carried over unchanged.
                    it.copy(fields = it.fields.sanitizeFields())
                },
                transactions = report.transactions.map { it.copy(rawHex = null) },
                warnings = report.warnings,
                uid = report.uid,
                tech = report.tech,
                partial = report.partial,
            )
        }
    }

    // ── 列表摘要辅助 ────────────────────
    fun protocolsDisplay(): String =
        protocols.mapNotNull { runCatching { CardProtocol.valueOf(it).display }.getOrNull() }
            .joinToString(" · ")

    /**
     * If Hex.prettyDateTime returns null, the label is an empty string, so callers always get a
     * non-null value.
     */
    fun timeLabel(): String = Hex.prettyDateTime(scannedAt) ?: ""
}
