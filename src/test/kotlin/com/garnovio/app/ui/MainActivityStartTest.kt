/*
 * Launches MainActivity through launchApp with chosen NFC hardware and enabled flags, then drives
 * ReaderViewModel and the back dispatcher and checks the screen and NFC flags in its state flow.
 * Reader mode is read back from the shadow NFC adapter, so the tests see whether the activity
 * really turned it on. Every test calls start first, because scenario and viewModel are lateinit,
 * and tearDown closes the scenario.
 */
package com.garnovio.app.ui

import android.content.Intent
import android.nfc.NfcAdapter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.MainActivity
import com.garnovio.app.data.DemoCard
import com.garnovio.app.launchApp
import com.garnovio.app.readerViewModel
import com.garnovio.app.waitForState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** The app starts on HOME with the phone's NFC state, hands tags on LAB to the probe, and back follows GarnoVioApp's rules. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: ReaderViewModel

    @After
    fun tearDown() = scenario.close()

    /**
     * Waiting for idle lets the first composition and start-up state updates finish before
     * anything is asserted.
     */
    private fun start(nfcHardware: Boolean = true, nfcOn: Boolean = true) {
        scenario = launchApp(nfcHardware, nfcOn)
        viewModel = scenario.readerViewModel()
        compose.waitForIdle()
    }

    private fun back() {
        // Going through the dispatcher lets the app's registered back callbacks decide the next
        // screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun readerMode(): Boolean {
        var on = false
        // onActivity runs the block on the main thread before it returns, so the captured flag is
        // already set.
        scenario.onActivity { on = shadowOf(NfcAdapter.getDefaultAdapter(it)).isInReaderMode }
        return on
    }

    @Test
    fun startsOnHomeWithNfcOnAndReaderMode() {
        start()
        val state = viewModel.state.value
        assertEquals(AppScreen.HOME, state.screen)
        assertTrue(state.nfcSupported && state.nfcEnabled)
        assertTrue(readerMode())
    }

    @Test
    fun nfcOffShowsSoUntilSwitchedOnInSystemSettings() {
        start(nfcOn = false)
        assertEquals(AppScreen.HOME, viewModel.state.value.screen)
        assertFalse(viewModel.state.value.nfcEnabled)
        assertFalse(readerMode())

        scenario.onActivity {
            shadowOf(NfcAdapter.getDefaultAdapter(it)).setEnabled(true)
            // The test turns the adapter on and then sends the state-change broadcast, the signal
            // the app reacts to by re-reading NFC state and turning reader mode on.
            it.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
        }
        compose.waitForIdle()
        assertTrue(viewModel.state.value.nfcEnabled)
        assertTrue(readerMode())
    }

    @Test
    fun noNfcHardwareShowsSo() {
        start(nfcHardware = false)
        assertFalse(viewModel.state.value.nfcSupported)
    }

    @Test
    fun aTagTappedOnTheLabGoesToTheProbe() {
        start()
        // On LAB a tag goes to the probe, not to a card read, so the screen must stay LAB while
        // labReport fills.
        viewModel.openLab()
        compose.waitForIdle()
        scenario.onActivity {
            shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
        }
        // labReport arrives asynchronously, so the test waits on state with a 10 s limit, not just
        // for idle.
        compose.waitForState(viewModel, 10_000) { it.labReport != null }
        assertEquals(AppScreen.LAB, viewModel.state.value.screen)
    }

    @Test
    fun backFromSupportGoesToSettingsThenHome() {
        start()
        viewModel.openSettings()
        // Support is opened from settings, so back must unwind one screen at a time.
        viewModel.openSupport()
        compose.waitForIdle()
        back()
        assertEquals(AppScreen.SETTINGS, viewModel.state.value.screen)
        back()
        assertEquals(AppScreen.HOME, viewModel.state.value.screen)
    }

    @Test
    fun backFromAResultOpenedOnSavedCardsReturnsThere() {
        start()
        viewModel.openSavedCards()
        // The test waits on state until SAVED is in place, so the demo is opened from there and
        // RESULT records SAVED as its origin.
        compose.waitForState(viewModel, 10_000) { it.screen == AppScreen.SAVED }
        viewModel.openDemo(DemoCard.entries.first())
        compose.waitForIdle()
        assertEquals(AppScreen.RESULT, viewModel.state.value.screen)
        // RESULT opened from SAVED goes back there rather than to HOME.
        back()
        assertEquals(AppScreen.SAVED, viewModel.state.value.screen)
        back()
        assertEquals(AppScreen.HOME, viewModel.state.value.screen)
    }
}
