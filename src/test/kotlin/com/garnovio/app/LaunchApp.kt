package com.garnovio.app

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.data.SettingsStore
import com.garnovio.app.ui.ReaderUiState
import com.garnovio.app.ui.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import kotlin.coroutines.ContinuationInterceptor

/**
 * Starts MainActivity with Robolectric's NFC service standing in for the phone's: hardware present or not, NFC on or
 * off. [quiet] marks this build's one-time startup notice as read, so its snackbar covers nothing.
 */
internal fun launchApp(nfcHardware: Boolean = true, nfcOn: Boolean = true, quiet: Boolean = false): ActivityScenario<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // lifecycle's AndroidViewModelFactory keeps the JVM's first Application in a static, and Robolectric makes one per
    // test: dropped, the view model and its stores get this test's application, not an earlier one's.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    if (quiet) SettingsStore(app).saveStartupNoticeBuildId(BuildConfig.BUILD_ID)
    ShadowNfcAdapter.setNfcHardwareExists(nfcHardware)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfcHardware)
    NfcAdapter.getDefaultAdapter(app)?.let { shadowOf(it).setEnabled(nfcOn) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The running activity's view model: the one that MainActivity holds `by viewModels()`. */
internal fun ActivityScenario<MainActivity>.readerViewModel(): ReaderViewModel {
    lateinit var viewModel: ReaderViewModel
    onActivity { viewModel = ViewModelProvider(it)[ReaderViewModel::class.java] }
    return viewModel
}

/**
 * Waits until [condition] holds for [viewModel]'s state and none of its work on Dispatchers.IO is left. The compose
 * test resumes the screen's collection of that state on the thread that sets it, so the screen has the new state only
 * once that work is done; then the screen is brought up to date.
 */
internal fun ComposeTestRule.waitForState(
    viewModel: ReaderViewModel,
    timeoutMillis: Long = 15_000,
    condition: (ReaderUiState) -> Boolean,
) {
    waitUntil(timeoutMillis) {
        condition(viewModel.state.value) && viewModel.viewModelScope.coroutineContext.job.children.none {
            (it as CoroutineScope).coroutineContext[ContinuationInterceptor] == Dispatchers.IO
        }
    }
    waitForIdle()
}
