/*
 * Drives the app through AppDriver to pick the DARK theme mode and the TECH style on the settings
 * screen. It checks that the status bar icons and the view model state change at once, then
 * relaunches and checks both again. The compose rule is shared with the driver, and tearDown
 * closes the app after each test.
 */
package com.garnovio.app.ui.settings

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import com.garnovio.app.data.ThemeMode
import com.garnovio.app.data.ThemeStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Theme mode and style chosen on SETTINGS apply at once and come back from SettingsStore after a restart. */
@RunWith(RobolectricTestRunner::class)
class ThemeSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * AppDriver takes this same compose rule, so its taps and dialog lookups act on whatever
     * activity it has launched.
     */
    private val app = AppDriver(compose)

    @After
    fun tearDown() = app.close()

    // The mode options carry no label text, so they are found by their radio buttons, in ThemeMode order.
    private fun modeOption(mode: ThemeMode) = compose.onAllNodes(isSelectable())[mode.ordinal]

    /**
     * The value starts at true and is overwritten inside onActivity; under a dark mode the test
     * expects isAppearanceLightStatusBars to read false.
     */
    private fun lightStatusBar(): Boolean {
        var light = true
        app.scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun modeAndStyleApplyAtOnceAndSurviveARestart() {
        app.launch()
        app.openSettings()
        // The first launch must show a light status bar, so a later false reading can only come
        // from the DARK choice.
        assertTrue(lightStatusBar())
        modeOption(ThemeMode.DARK).performClick()
        // waitForIdle lets recomposition and the window update settle before the status bar is
        // read again.
        compose.waitForIdle()
        assertFalse(lightStatusBar())
        app.tap("更换")
        // Only selectable nodes inside the dialog are counted, so the mode radio buttons behind it
        // do not shift the index into ThemeStyle order.
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[ThemeStyle.TECH.ordinal].performClick()
        app.inDialog("完成").performClick()
        compose.waitForIdle()
        assertEquals(ThemeStyle.TECH, app.viewModel.state.value.themeStyle)

        app.relaunch()
        app.openSettings()
        // No click happens after the relaunch, so the selected radio button and the dark bar must
        // come from what was saved.
        modeOption(ThemeMode.DARK).assertIsSelected()
        assertFalse(lightStatusBar())
        assertEquals(ThemeStyle.TECH, app.viewModel.state.value.themeStyle)
    }
}
