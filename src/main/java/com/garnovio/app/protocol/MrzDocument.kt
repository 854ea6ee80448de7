/*
 * Carries the result of parsing a machine-readable zone: the raw lines, the decoded fields and one
 * check-digit validity flag, plus two getters that rebuild display text on every read.
 */
package com.garnovio.app.protocol

import java.time.LocalDate

/** MRZ 解析后的结构化结果。 */
data class MrzDocument(
    val format: MrzFormat,
    val lines: List<String>,
    val documentCode: String,
    val issuingState: String,
    val surname: String,
    val givenNames: String,
    val documentNumber: String,
    val nationality: String,
    val birthDate: LocalDate?,
    val sex: String,                 // 机读码原值，如 M / F / <
    val expiryDate: LocalDate?,
    val personalNumber: String?,
    val checkDigitsValid: Boolean,
) {
    /**
     * Blank parts are skipped, so an empty given-names field yields just the surname with no stray
     * space.
     */
    val fullName: String get() = listOf(surname, givenNames).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * 性别面向用户的显示文案："男" / "女"，'<' 显示"未注明"；
     * 其余值在 CN_CARD 格式下提示机读区无此字段，否则同样显示"未注明"。
     * 仅用于展示，功能判断请使用 [sex]。
     */
    val sexDisplay: String get() = when {
        // Case is ignored, so lowercase m and f match too.
        sex.equals("M", ignoreCase = true) -> "男"
        sex.equals("F", ignoreCase = true) -> "女"
        sex == "<" -> "未注明"
        format == MrzFormat.CN_CARD ->
            "机读区无此字段 · 以证面为准"
        else -> "未注明"
    }
}
