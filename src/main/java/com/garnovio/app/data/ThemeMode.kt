/*
 * Lists the theme modes, and from() turns a stored name back into a mode, with SYSTEM as the
 * fallback.
 */
package com.garnovio.app.data

/** 主题模式：跟随系统 / 强制浅色 / 强制深色。 */
enum class ThemeMode(val display: String) {
    SYSTEM(""),
    LIGHT(""),
    DARK("");

    companion object {
        fun from(value: String?): ThemeMode =
            values().firstOrNull { it.name == value } ?: SYSTEM
    }
}
