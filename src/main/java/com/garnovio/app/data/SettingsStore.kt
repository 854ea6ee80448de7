/*
 * Persists a handful of user settings in a private SharedPreferences file named "settings": theme
 * mode and style, whether history is auto-saved, and which update prompts and startup notice were
 * already shown. Each getter reads one key and supplies a default when it is absent. Each saver
 * writes one key through apply(), which updates the in-memory values at once and commits to disk
 * in the background.
 */
package com.garnovio.app.data

import android.content.Context
import android.content.SharedPreferences

/** 极小的设置存储，跨启动持久化。 */
class SettingsStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name falls back to SYSTEM through ThemeMode.from.
     */
    fun themeMode(): ThemeMode = ThemeMode.from(prefs.getString(KEY_THEME, null))

    fun saveThemeMode(mode: ThemeMode) {
        // The enum constant's name is stored because from() matches on that name, so renaming a
        // constant resets saved values to the default.
        prefs.edit().putString(KEY_THEME, mode.name).apply()
    }

    /** 视觉风格；未存储时默认 [ThemeStyle.BRAND]。 */
    fun themeStyle(): ThemeStyle = ThemeStyle.from(prefs.getString(KEY_THEME_STYLE, null))

    fun saveThemeStyle(style: ThemeStyle) {
        prefs.edit().putString(KEY_THEME_STYLE, style.name).apply()
    }

    /** 是否自动保存到本地历史；默认开。 */
    fun autoSaveHistory(): Boolean = prefs.getBoolean(KEY_AUTO_SAVE_HISTORY, true)

    fun saveAutoSaveHistory(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SAVE_HISTORY, enabled).apply()
    }

    /** 已提示过、不再重复提示的更新 versionCode。 */
    fun promptedUpdateCode(): Int = prefs.getInt(KEY_PROMPTED_UPDATE, 0)

    /**
     * The default of 0 is returned until a code has been saved.
     */
    fun savePromptedUpdateCode(code: Int) {
        prefs.edit().putInt(KEY_PROMPTED_UPDATE, code).apply()
    }

    /** 身份维度（versionCode+buildId）：已提示过、不再重复提示的发布。 */
    fun promptedUpdateKey(): String? = prefs.getString(KEY_PROMPTED_UPDATE_KEY, null)

    /**
     * The string is stored as given; UpdateRelease.promptKey produces keys of the form
     * versionCode:buildId.
     */
    fun savePromptedUpdateKey(key: String) {
        prefs.edit().putString(KEY_PROMPTED_UPDATE_KEY, key).apply()
    }

    /** 启动提示已读的发布 buildId。 */
    fun startupNoticeBuildId(): String? = prefs.getString(KEY_STARTUP_NOTICE_BUILD, null)

    fun saveStartupNoticeBuildId(buildId: String) {
        prefs.edit().putString(KEY_STARTUP_NOTICE_BUILD, buildId).apply()
    }

    /**
     * Changing any of these strings leaves values already saved under the old key unread.
     */
    private companion object {
        const val KEY_THEME = "theme_mode"
        const val KEY_THEME_STYLE = "theme_style"
        const val KEY_AUTO_SAVE_HISTORY = "auto_save_history"
        const val KEY_PROMPTED_UPDATE = "prompted_update_code"
        const val KEY_PROMPTED_UPDATE_KEY = "prompted_update_key"
        const val KEY_STARTUP_NOTICE_BUILD = "startup_notice_build_id"
    }
}
