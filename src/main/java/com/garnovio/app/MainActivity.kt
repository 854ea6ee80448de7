/*
 * Hosts the Compose UI and runs NFC reader mode for this activity. The theme mode in the view
 * model's state decides whether the app is dark, and the same flag restyles the system bars. The
 * receiver and reader mode are set up in onResume and torn down in onPause. syncNfc is the one
 * place that matches reader mode to the adapter's current state and reports support and enablement
 * to the view model. Each discovered tag goes to the lab probe, or is wrapped in the first
 * matching technology transport, or is passed on raw.
 */
package com.garnovio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcF
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovio.app.data.ThemeMode
import com.garnovio.app.protocol.AndroidMifareUltralightTransport
import com.garnovio.app.protocol.IsoDepTransport
import com.garnovio.app.protocol.MifareClassicTransport
import com.garnovio.app.protocol.NfcFTransport
import com.garnovio.app.ui.ReaderViewModel
import com.garnovio.app.ui.GarnoVioApp
import com.garnovio.app.ui.theme.GarnoVioTheme

class MainActivity : ComponentActivity() {

    /**
     * Tied to the activity, so the Compose tree and the NFC callbacks share one instance that
     * survives configuration changes.
     */
    private val viewModel: ReaderViewModel by viewModels()
    /**
     * Looked up once on first use; it is null on devices without NFC, so every use goes through ?.
     * and syncNfc reports the device as unsupported.
     */
    private val nfcAdapter by lazy { NfcAdapter.getDefaultAdapter(this) }

    /**
     * These flags record what is currently registered, so onPause and syncNfc undo only what was
     * done and repeated broadcasts don't re-enable reader mode.
     */
    private var readerModeActive = false
    private var receiverRegistered = false

    private val readerCallback = NfcAdapter.ReaderCallback { tag -> onTagDiscovered(tag) }

    // toggling NFC in system settings while the app is open
    private val nfcStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any state change, including transitional ones, re-runs syncNfc, which re-reads
            // isEnabled rather than the broadcast's extras.
            if (intent?.action == NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) syncNfc()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // For example, SYSTEM on a phone in dark mode gives dark = true, while LIGHT gives
            // false whatever the system says.
            val dark = when (state.themeMode) {
                ThemeMode.SYSTEM -> systemDark
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // keep the status bar icons readable when the in-app theme disagrees with the system
            LaunchedEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }
            GarnoVioTheme(style = state.themeStyle, isDark = dark) {
                GarnoVioApp(viewModel = viewModel, onOpenNfcSettings = ::openNfcSettings)
            }
        }
        // Exclude the window from Android 12+ scroll capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.decorView.setScrollCaptureHint(View.SCROLL_CAPTURE_HINT_EXCLUDE)
            window.decorView.findViewById<View>(android.R.id.content)?.setScrollCaptureHint(View.SCROLL_CAPTURE_HINT_EXCLUDE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and removed in onPause, so state changes are heard only while
        // the activity is in the foreground; RECEIVER_NOT_EXPORTED stops other apps from sending
        // to it.
        ContextCompat.registerReceiver(
            this,
            nfcStateReceiver,
            IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
        // Runs after registration so that an adapter toggled while paused is picked up at once.
        syncNfc()
    }

    override fun onPause() {
        if (receiverRegistered) {
            // runCatching absorbs the exception unregisterReceiver throws for a receiver that
            // isn't registered; the flag is cleared either way.
            runCatching { unregisterReceiver(nfcStateReceiver) }
            receiverRegistered = false
        }
        if (readerModeActive) {
            // Resetting the flag lets the next syncNfc enable reader mode again after resume.
            nfcAdapter?.disableReaderMode(this)
            readerModeActive = false
        }
        super.onPause()
    }

    private fun syncNfc() {
        val adapter = nfcAdapter
        // The == true comparison turns a missing adapter into false.
        val enabled = adapter?.isEnabled == true
        viewModel.refreshNfc(supported = adapter != null, enabled = enabled)
        // The view model has already been told the state, so only reader mode needs to be matched
        // to it before returning.
        if (adapter == null || !enabled) {
            if (readerModeActive) {
                adapter?.disableReaderMode(this)
                readerModeActive = false
            }
            return
        }
        if (!readerModeActive) {
            // Check tag presence every 250 ms.
            val options = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250) }
            adapter.enableReaderMode(this, readerCallback, READER_FLAGS, options)
            readerModeActive = true
        }
    }

    private fun onTagDiscovered(tag: Tag) {
        // On the lab screen every tag goes to the deep probe instead of a normal read.
        if (viewModel.isLabActive()) { viewModel.runLabProbe(tag); return }
        // The first match wins and each branch returns, so exactly one read starts per tag; for
        // example, a tag exposing both IsoDep and MifareClassic goes to IsoDepTransport.
        IsoDep.get(tag)?.let { iso -> viewModel.readTag(IsoDepTransport(iso)); return }
        NfcF.get(tag)?.let { nfcF -> viewModel.readTag(NfcFTransport(nfcF)); return }
        MifareClassic.get(tag)?.let { classic -> viewModel.readTag(MifareClassicTransport(classic)); return }
        MifareUltralight.get(tag)?.let { ultralight -> viewModel.readTag(AndroidMifareUltralightTransport(ultralight)); return }
        // No supported technology: hand the raw tag to the view model.
        viewModel.readSourceTag(tag)
    }

    private fun openNfcSettings() {
        // If no activity handles NFC settings, the wireless settings screen is tried; if that also
        // fails, nothing happens.
        val intent = Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivity(intent) }.onFailure {
            runCatching {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private companion object {
        /**
         * Reader mode discovers only NFC-A, NFC-B, NFC-F and NFC-V tags while it is active.
         */
        val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V
    }
}
