package com.garnovio.app.model

/** 一个键值展示行 */
data class CardField(
    val label: String,
    val value: String,
    val mono: Boolean = false,
    val sensitive: Boolean = false,
)
