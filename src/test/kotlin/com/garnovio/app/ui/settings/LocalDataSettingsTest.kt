package com.garnovio.app.ui.settings

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnovio.app.ui.AppScreen
import com.garnovio.app.waitForState
import com.garnovio.stubs.nfc.SampleCards
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SETTINGS' local data panel: the auto-save switch, the history count that opens and clears, the ledger count. */
@RunWith(RobolectricTestRunner::class)
class LocalDataSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @After
    fun tearDown() = app.close()

    @Test
    fun autoSaveDecidesWhatHistoryKeepsAndHistoryAndLedgerClear() {
        app.launch()
        app.tapCard(SampleCards.tUnion())
        app.back()
        app.openSettings()
        app.scrollTo("自动保存读取记录")
        compose.onNode(isToggleable()).performClick().assertIsOff()
        app.back()
        // With auto-save off, a second read of the card leaves the history as it was.
        app.tapCard(SampleCards.tUnion())
        app.back()
        app.openSettings()

        app.tap("共 1 条")
        compose.waitForState(app.viewModel, 5_000) { it.screen == AppScreen.HISTORY }
        app.tap("清空")
        app.inDialog("全部清空").performClick()
        compose.waitForState(app.viewModel, 5_000) { it.history.isEmpty() }
        app.back()
        app.openSettings()
        compose.onNodeWithText("共 0 条").assertExists()

        app.tap("已累计 1 张卡的交易")
        app.inDialog("清空").performClick()
        compose.waitForState(app.viewModel, 5_000) { it.ledgerCardCount == 0 }
        // A run seen here still showed the old count once the state had changed: the row is given time to follow.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("已累计 0 张卡的交易").fetchSemanticsNodes().isNotEmpty() }
    }
}
