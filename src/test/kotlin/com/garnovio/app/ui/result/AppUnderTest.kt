package com.garnovio.app.ui.result

import android.nfc.NfcAdapter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.MainActivity
import com.garnovio.app.launchApp
import com.garnovio.app.readerViewModel
import com.garnovio.app.ui.AppScreen
import com.garnovio.app.ui.ReaderUiState
import com.garnovio.app.ui.ReaderViewModel
import com.garnovio.app.waitForState
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity on a phone with NFC on; cards are tapped through Robolectric's NFC service. The test classes
 * ask only for a tall screen (h2400dp) so every row is composed: a width qualifier makes a dialog's text field
 * never idle under Robolectric.
 */
abstract class AppUnderTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected lateinit var scenario: ActivityScenario<MainActivity>
    protected lateinit var viewModel: ReaderViewModel

    protected val state: ReaderUiState get() = viewModel.state.value

    @After
    fun closeApp() = scenario.close()

    /** Starts the app (again, with a new view model over the same files after [closeApp]). */
    protected fun start() {
        scenario = launchApp(quiet = true)
        viewModel = scenario.readerViewModel()
        compose.waitForIdle()
    }

    /** Holds [card] to the phone: the tag goes to MainActivity's reader callback; waits for RESULT. */
    protected fun tap(card: SimulatedCard) {
        scenario.onActivity { shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(StandInTag.create(card)) }
        waitFor { !it.reading && it.screen == AppScreen.RESULT }
    }

    protected fun waitFor(condition: (ReaderUiState) -> Boolean) = compose.waitForState(viewModel, condition = condition)

    protected fun click(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring)[0].performClick()

    protected fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Types [text] into the open dialog's field and presses its [button]. */
    protected fun answerDialog(text: String, button: String = "保存") {
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
        compose.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
    }
}
