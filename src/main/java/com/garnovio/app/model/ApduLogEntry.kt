package com.garnovio.app.model

/** 一次命令/响应记录 */
data class ApduLogEntry(
    val command: String,
    val response: String,
    val note: String? = null,
    val elapsedMs: Long = 0,
)
