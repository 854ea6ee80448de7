/*
 * Renders the bridge screen from a BridgeStatus: a top bar with back navigation, a panel that gets
 * the start and stop callbacks plus copyable pairing text, and a card for the last transfer when
 * there is one. A local "copied" flag is shared with the panel, and a keyed effect clears it 1.6
 * seconds after it turns true.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.garnovio.app.bridge.BridgeStatus
import com.garnovio.app.protocol.Hex
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.SectionCard
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.inkSecondary
import kotlinx.coroutines.delay

@Composable
fun BridgeScreen(
    status: BridgeStatus,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // Remembered so the flag survives recomposition. It is passed to BridgeStatusPanel along with
    // the clipboard.
    val copied = remember { mutableStateOf(false) }
    // Reset the "copied" hint after a short delay
    LaunchedEffect(copied.value) { if (copied.value) { delay(1600); copied.value = false } }

    // Only the first listed address is copied. The status panel lists it first, so the copied
    // text and the top visible address agree.
    val ip = status.addresses.firstOrNull()
    val pairingText = if (ip != null && status.port > 0) {
        "http://$ip:${status.port}\n配对码：${status.token}"
    } else ""

    Column(Modifier.fillMaxSize()) {
        SimpleTopBar("手机读卡桥接", onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Panel {
                    BridgeStatusPanel(status, pairingText, clipboard, copied, onStart, onStop)
                }
            }

            // This card is added to the list only when a last transfer title exists.
            if (status.lastTitle != null) {
                item {
                    SectionCard(title = "最近一次传输") {
                        Text("${status.lastTitle} · ${Hex.prettyDateTime(status.lastAt)}",
                            style = MaterialTheme.typography.bodyMedium, color = inkSecondary)
                    }
                }
            }
        }
    }
}
