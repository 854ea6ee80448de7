package com.garnovio.app.data

import com.garnovio.app.model.ReadReport

/** 用户保存并命名的一张卡，保留完整读取结果。 */
data class SavedCard(
    val id: String,
    val name: String,
    val report: ReadReport,
    val savedAt: Long,
)
