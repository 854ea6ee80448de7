/*
 * Describes one NDEF record for display, building a one-line summary and a length-capped hex
 * preview from the stored fields.
 */
package com.garnovio.app.protocol

/** NDEF 单条记录概览。 */
data class NdefRecordInfo(
    val tnf: Int,
    val typeHex: String,
    val payloadSize: Int,
    val payloadHex: String,       // 内容预览（十六进制）
    val truncated: Boolean = false,
) {
    /**
     * A blank type shows as a dash, and the truncation note is appended only when truncated is
     * true.
     */
    val summary: String
        get() = "TNF=$tnf · TYPE=${typeHex.ifBlank { "—" }} · $payloadSize B" +
            if (truncated) "（已截断）" else ""

    /** 超过 [PREVIEW_CHARS] 个字符时截断并追加省略号。 */
    val payloadPreview: String
        get() = if (payloadHex.length <= PREVIEW_CHARS) payloadHex
        else payloadHex.take(PREVIEW_CHARS) + "…"

    private companion object {
        const val PREVIEW_CHARS = 160
    }
}
