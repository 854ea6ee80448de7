/*
 * Opens About and Support from SETTINGS through AppDriver and checks how each page goes back.
 * About is left by system back and must show the version built from BuildConfig. Support is left
 * by the top bar's back icon. A last system back from SETTINGS ends on HOME.
 */
package com.garnovio.app.ui.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnovio.app.BuildConfig
import com.garnovio.app.ui.AppScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** About and Support open from SETTINGS and go back to it, by system back and by the top bar. */
@RunWith(RobolectricTestRunner::class)
class AboutSupportTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Built with the compose rule; tearDown only closes a scenario that launch started.
     */
    private val app = AppDriver(compose)

    @After
    fun tearDown() = app.close()

    /**
     * Read again on each call, as the screen changes after each tap.
     */
    private fun screen() = app.viewModel.state.value.screen

    @Test
    fun aboutShowsTheVersionAndBothPagesReturnToSettings() {
        app.launch()
        app.openSettings()
        // AppDriver's tap scrolls the row into view before clicking it.
        app.tap("关于卡阅")
        assertEquals(AppScreen.ABOUT, screen())
        compose.onNodeWithText("版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").assertExists()
        app.back()
        assertEquals(AppScreen.SETTINGS, screen())

        app.tap("支持与隐私")
        assertEquals(AppScreen.SUPPORT, screen())
        // The top bar's back icon, pressed directly: unlike app.back it does not wait, hence the
        // waitForIdle next.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
        assertEquals(AppScreen.SETTINGS, screen())
        app.back()
        // System back from SETTINGS returns to HOME.
        assertEquals(AppScreen.HOME, screen())
    }
}
