/*
 * Lists the visual styles, each with display text and a tagline, and from() maps a stored value
 * back to a style, with BRAND for null or unmatched names.
 */
package com.garnovio.app.data

/** 视觉风格：与明暗模式分开存储。 */
enum class ThemeStyle(val display: String, val tagline: String) {
    BRAND("", ""),
    BUSINESS("", ""),
    TECH("", ""),
    AZURE("", "");

    companion object {
        // 空字符串存储值映射为 AZURE，其余按名称匹配，找不到则为 BRAND
        fun from(value: String?): ThemeStyle = when (value) {
            "" -> AZURE
            else -> values().firstOrNull { it.name == value } ?: BRAND
        }
    }
}
