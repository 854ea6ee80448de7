/*
 * Builds a plain-text diagnostic report from a ReadReport, a separate transaction list and the app
 * version, writing each section in turn into one StringBuilder. Values from identity fields and
 * application fields pass through maskNumberLike before they are written, and sanitizeFields
 * reuses that same rule for stored history. The field, wallet, application and warning sections
 * are left out when empty. The transaction, raw-file and APDU sections always print a header with
 * a count, and a placeholder line when they have no entries.
 */
package com.garnovio.app.data

import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.protocol.Hex

/**
 * Matched as substrings of a field label, so any longer label containing one of these is masked
 * too; ignoring case only matters for the Latin entry.
 */
private val NUMBER_LABEL_HINTS = listOf("卡号", "序列号", "账号", "证件号", "PAN")

/**
 * The transaction count and lines come from the transactions argument, not from the report.
 */
fun buildDiagnosticText(
    report: ReadReport,
    transactions: List<TransactionInfo>,
    versionName: String,
    versionCode: Int
): String = buildString {
    appendLine("卡阅 GarnoVio 诊断报告")
    appendLine("应用版本: $versionName ($versionCode)")
    // If prettyDateTime yields null, the line ends with an empty value.
    appendLine("读取时间: ${Hex.prettyDateTime(report.scannedAtEpochMs).orEmpty()}")
    appendLine("卡片名称: ${report.identity.title}")
    appendLine("卡片类别: ${report.identity.category.display}")
    appendLine("UID: ${report.uid}")
    appendLine("技术: ${report.tech}")
    appendLine("协议: ${report.identity.protocols.joinToString { it.display }}")
    appendLine("卡号: ${report.identity.number?.let { Hex.maskNumber(it) } ?: "未读取"}")
    appendLine("发卡方: ${report.identity.issuer ?: "芯片未公开"}")
    // listOfNotNull drops null parts, so one present value prints without the separator; when both
    // are null the empty join falls to the placeholder.
    appendLine("城市/省份: ${listOfNotNull(report.identity.city, report.identity.province).joinToString(" / ").ifBlank { "未读取" }}")
    appendLine("有效期: ${listOfNotNull(report.identity.validFrom, report.identity.validTo).joinToString(" - ").ifBlank { "未读取" }}")
    appendLine("读取状态: ${if (report.partial) "部分读取" else "完整读取"}")
    appendLine()

    if (report.identity.fields.isNotEmpty()) {
        appendLine("== 卡片字段 ==")
        // The report's card number is passed so that a value holding its digits is masked even
        // under an ordinary label.
        report.identity.fields.forEach { field ->
            val value = maskNumberLike(
                label = field.label,
                value = field.value,
                number = report.identity.number,
                sensitive = field.sensitive
            )
            appendLine("${field.label}: $value")
        }
        appendLine()
    }

    if (report.wallets.isNotEmpty()) {
        appendLine("== 钱包 ==")
        report.wallets.forEach { wallet ->
            appendLine("${wallet.label}: ${Hex.money(wallet.balanceCents, wallet.currency)} · ${wallet.protocol.display}${wallet.source?.let { " · $it" }.orEmpty()}")
        }
        appendLine()
    }

    appendLine("== 交易记录（${transactions.size} 条）==")
    if (transactions.isEmpty()) {
        appendLine("无")
    } else {
        transactions.forEachIndexed { index, tx ->
            val flags = tx.flags.joinToString("、") { it.display }
            // The inner buildString collects one transaction line, and also then appends it to the
            // outer report; appends inside this block go to the inner builder.
            buildString {
                append("${index + 1}. ")
                append("${tx.date} ${tx.time}")
                append(" | ${tx.direction.name}/${tx.mode.display}")
                // The channel segment is omitted for UNKNOWN protocols.
                if (tx.protocol != CardProtocol.UNKNOWN) {
                    append(" | 通道 ${tx.protocol.badge} ${tx.protocol.display}")
                }
                append(" | ${Hex.money(tx.amountCents, tx.currency)}")
                append(" | ${tx.title}")
                // The optional segments below are skipped when null or blank; the balance is only
                // checked for null.
                tx.subtitle?.takeIf { it.isNotBlank() }?.let { append(" | $it") }
                tx.terminal?.takeIf { it.isNotBlank() }?.let { append(" | 终端 $it") }
                tx.balanceAfterCents?.let { append(" | 余额 ${Hex.money(it, tx.currency)}") }
                if (flags.isNotBlank()) append(" | 标记 $flags")
                tx.note?.takeIf { it.isNotBlank() }?.let { append(" | 备注 $it") }
            }.also { appendLine(it) }
            // Raw transaction bytes go on their own indented line under the summary.
            tx.rawHex?.takeIf { it.isNotBlank() }?.let { appendLine("   RAW $it") }
        }
    }
    appendLine()

    if (report.applications.isNotEmpty()) {
        appendLine("== 支付/证件应用（${report.applications.size} 个）==")
        report.applications.forEach { app ->
            appendLine("${app.label} · ${app.protocol.display} · AID ${app.aid}")
            app.fields.forEach { field ->
                appendLine("  ${field.label}: ${maskNumberLike(field.label, field.value, report.identity.number, field.sensitive)}")
            }
        }
        appendLine()
    }

    appendLine("== 卡内原始文件（${report.rawFiles.size} 个）==")
    if (report.rawFiles.isEmpty()) {
        appendLine("历史记录不保存原始文件。")
    } else {
        report.rawFiles.forEach { raw ->
            appendLine("AID ${raw.aid} · ${raw.protocol.display} · SFI 0x${raw.sfi.toString(16).uppercase().padStart(2, '0')} · #${raw.record}${raw.note?.let { " · $it" }.orEmpty()}")
            appendLine(raw.hex)
        }
    }
    appendLine()

    appendLine("== APDU 指令（${report.logs.size} 条）==")
    if (report.logs.isEmpty()) {
        appendLine("历史记录不保存 APDU。")
    } else {
        report.logs.forEach { log ->
            log.note?.takeIf { it.isNotBlank() }?.let { appendLine("# $it") }
            appendLine("→ ${log.command}")
            appendLine("← ${log.response}")
        }
    }
    appendLine()

    if (report.warnings.isNotEmpty()) {
        appendLine("== 提醒 ==")
        report.warnings.forEach { appendLine("- $it") }
        appendLine()
    }
    appendLine("说明：本文件由用户主动导出，卡号已脱敏；原始 APDU 与交易记录可能包含芯片公开数据，请勿公开分享。")
}

// Masks values that are sensitive, carry a number-like label, or contain the card number's digits.
private fun maskNumberLike(label: String, value: String, number: String?, sensitive: Boolean): String {
    // A sensitive flag or a matching label masks the whole value without looking at its digits.
    if (sensitive || NUMBER_LABEL_HINTS.any { label.contains(it, ignoreCase = true) }) return Hex.maskNumber(value)
    // A null number leaves zero digits, so the digit check below cannot match; this is why
    // sanitizeFields, which passes null, applies only the rule above.
    val numberDigits = number.orEmpty().filter { it.isDigit() }
    val valueDigits = value.filter { it.isDigit() }
    // Separators are ignored on both sides. With number "1234 5678 9012" the digits are
    // 123456789012, so a value "ID:1234-5678-9012" is masked. Numbers with fewer than 8 digits
    // never trigger this check.
    return if (numberDigits.length >= 8 && valueDigits.contains(numberDigits)) Hex.maskNumber(value) else value
}

/** 存入历史前按导出的同一规则给字段脱敏：敏感字段与卡号类标签的值被遮盖。 */
internal fun List<CardField>.sanitizeFields(): List<CardField> =
    map { it.copy(value = maskNumberLike(it.label, it.value, null, it.sensitive)) }
