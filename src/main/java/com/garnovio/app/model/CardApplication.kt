package com.garnovio.app.model

/** 识别到的卡片应用 */
data class CardApplication(
    val aid: String,
    val label: String,
    val protocol: CardProtocol,
    val fields: List<CardField> = emptyList(),
    val note: String? = null,
)
