/*
 * Holds the results of one card scan as ordered sections plus warnings. It renders them as a
 * plain-text report: a header, one titled block per section, and an optional warnings block.
 */
package com.garnovio.app.protocol

data class LabReport(
    val uid: String,
    val tech: String,
    val scannedAtEpochMs: Long,
    val sections: List<LabSection>,
    val warnings: List<String> = emptyList(),
    val appVersion: String = "",
    val device: String = "",
    val elapsedMs: Long = 0L,
) {
    fun toText(): String {
        val sb = StringBuilder()
        sb.appendLine("卡阅实验室 · 深度探测")
        if (appVersion.isNotBlank()) sb.appendLine("应用: $appVersion")
        if (device.isNotBlank()) sb.appendLine("设备: $device")
        sb.appendLine("UID: $uid")
        sb.appendLine("技术: $tech")
        // When the date formatter returns null, the raw epoch milliseconds are printed instead.
        sb.appendLine("时间: ${Hex.prettyDateTime(scannedAtEpochMs) ?: scannedAtEpochMs}")
        if (elapsedMs > 0L) sb.appendLine("耗时: ${elapsedMs} ms")
        sections.forEach { section ->
            sb.appendLine()
            sb.appendLine("== ${section.title} ==")
            // Lines with a blank label print only their value, with no colon prefix.
            section.lines.forEach { line ->
                if (line.label.isBlank()) sb.appendLine(line.value) else sb.appendLine("${line.label}: ${line.value}")
            }
        }
        if (warnings.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("== 提醒 ==")
            warnings.forEach { sb.appendLine("- $it") }
        }
        sb.appendLine()
        // The closing notice is always appended, even when there are no sections or warnings.
        sb.appendLine("说明：本报告来自卡阅实验室版，包含尾块与可能的写入测试记录，请勿公开分享。")
        return sb.toString()
    }
}
