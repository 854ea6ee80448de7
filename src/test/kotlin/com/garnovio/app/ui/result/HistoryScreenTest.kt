/*
 * Drives HISTORY through the AppUnderTest helpers: each test starts the app, taps sample cards
 * through the stubbed NFC service and moves back with the top bar's back icon. The first test
 * checks that a read adds to history only while the auto-save switch is on. The second reads two
 * cards, opens one entry from HISTORY, then deletes one and clears the rest. Each change is
 * awaited with waitFor on the view model's state before it is asserted.
 */
package com.garnovio.app.ui.result

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.garnovio.app.ui.AppScreen
import com.garnovio.stubs.nfc.SampleCards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HISTORY: auto-save by the setting, open an entry, delete one, clear all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class HistoryScreenTest : AppUnderTest() {
    /**
     * The top bar's back icon, not the system back that AppDriver uses; it leaves HOME, RESULT or
     * SETTINGS for the previous screen.
     */
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun readIsAutoSavedOnlyWhileTheSettingIsOn() {
        start()
        tap(SampleCards.bankDebit())
        assertEquals(1, state.history.size)

        back()
        click("设置")
        // onNode fails when more than one node matches, so the settings page must hold exactly one
        // toggleable node here: the auto-save switch.
        compose.onNode(isToggleable()).performClick()
        waitFor { !it.autoSaveHistory }
        back()
        tap(SampleCards.tUnion())
        // The tap still reached RESULT, since tap waits for it, yet with auto-save off the count
        // stays at the 1 from the first read.
        assertEquals(1, state.history.size)
    }

    @Test
    fun openDeleteOneAndClearAll() {
        start()
        tap(SampleCards.bankDebit())
        back()
        tap(SampleCards.tUnion())
        back()
        // The HOME row that opens HISTORY.
        click("读取记录")
        waitFor { it.screen == AppScreen.HISTORY }

        // The entry is found by the tapped transit card's title text.
        click("黄山交通联合卡")
        waitFor { it.screen == AppScreen.RESULT }
        assertTrue(state.reportFromHistory)
        // The same label is on screen on RESULT only because this report was opened from history.
        assertTrue(shown("读取记录"))
        back()
        waitFor { it.screen == AppScreen.HISTORY }

        // A row's delete icon removes its entry with no confirm, so 2 entries become 1.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitFor { it.history.size == 1 }
        // "清空" only opens a confirm dialog; its "全部清空" button does the clearing.
        click("清空")
        click("全部清空")
        waitFor { it.history.isEmpty() }
        assertTrue(shown("还没有读取记录"))
    }
}
