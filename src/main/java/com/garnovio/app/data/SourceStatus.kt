package com.garnovio.app.data

/** 单个更新源的连通状态。 */
data class SourceStatus(
    val source: UpdateSource,
    val ok: Boolean,
    val detail: String,
)
