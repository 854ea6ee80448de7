/*
 * Builds the appearance section inside the caller's column: a row showing the current theme style,
 * whose tap sets a caller-owned flag to open the style picker, then one option per ThemeMode. The
 * selection is not stored here. The option equal to themeMode is drawn as selected, and taps are
 * passed on through onThemeMode.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.data.ThemeMode
import com.garnovio.app.data.ThemeStyle
import com.garnovio.app.ui.components.SectionHeader

/** Appearance panel content: theme style row followed by one option per theme mode. */
@Composable
internal fun ColumnScope.ThemeSettingsContent(
    themeStyle: ThemeStyle,
    showThemePicker: MutableState<Boolean>,
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
) {
    SectionHeader("外观", "主题颜色与明暗模式")
    Spacer(Modifier.height(10.dp))
    ThemeSettingRow(themeStyle, { showThemePicker.value = true })
    Spacer(Modifier.height(8.dp))
    ThemeMode.entries.forEachIndexed { i, mode ->
        ThemeOption(mode, themeMode == mode, { onThemeMode(mode) })
        // Spacers go only between options, so three modes would get two spacers and none after the
        // last.
        if (i < ThemeMode.entries.lastIndex) Spacer(Modifier.height(8.dp))
    }
}
