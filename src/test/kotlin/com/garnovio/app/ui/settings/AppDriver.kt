package com.garnovio.app.ui.settings

import android.app.Application
import android.nfc.NfcAdapter
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.MainActivity
import com.garnovio.app.launchApp
import com.garnovio.app.readerViewModel
import com.garnovio.app.ui.AppScreen
import com.garnovio.app.ui.ReaderViewModel
import com.garnovio.app.waitForState
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity through launchApp (Robolectric's NFC service, NFC on) and taps through it. */
internal class AppDriver(private val compose: ComposeTestRule) {
    /** The application of the running test; read each time, as Robolectric sets it up per test. */
    val context: Application get() = RuntimeEnvironment.getApplication()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var viewModel: ReaderViewModel

    /** Launches the app; [quiet] marks this build's one-time startup notice as read so it can't cover a message. */
    fun launch(quiet: Boolean = true) {
        scenario = launchApp(quiet = quiet)
        viewModel = scenario.readerViewModel()
        compose.waitForIdle()
    }

    /** Closes the activity (its view model goes with it) and starts the app again, so state comes from the stores. */
    fun relaunch(quiet: Boolean = true) {
        scenario.close()
        launch(quiet)
    }

    fun openSettings() = compose.onNodeWithContentDescription("设置").performClick().also { compose.waitForIdle() }

    /** Scrolls a lazy list row into view first: SETTINGS is longer than Robolectric's default screen. */
    fun scrollTo(text: String) {
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }
    }

    fun tap(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** A button or text inside the open dialog, apart from same-named rows under it. */
    fun inDialog(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Taps [card] on the phone through Robolectric's NFC service and waits until the read ends on RESULT. */
    fun tapCard(card: SimulatedCard) {
        scenario.onActivity { shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(StandInTag.create(card)) }
        compose.waitForState(viewModel, 30_000) { !it.reading && it.screen == AppScreen.RESULT }
    }

    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }
}
