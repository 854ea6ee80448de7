/*
 * Draws the app's start screen as a fixed header above one scrolling list. The list holds an NFC
 * status panel, a panel of navigation rows, a two-column grid of demo tiles and, when history
 * exists, a short recent-reads panel. HomeScreen keeps no state of its own: every count and flag
 * comes from the passed ReaderUiState, and every tap is handed to a caller lambda. NfcPanel turns
 * the two NFC flags into one of three messages and an optional button, and DemoTile draws one
 * clickable demo card.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garnovio.app.data.DemoCard
import com.garnovio.app.data.HistoryEntry
import com.garnovio.app.ui.ReaderUiState
import com.garnovio.app.ui.components.BankCardMark
import com.garnovio.app.ui.components.BrandMark
import com.garnovio.app.ui.components.NfcCardMark
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.theme.amber
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine

/**
 * 首页：NFC 状态与读卡入口，证件、记录、卡包、桥接、实验室与设置入口，
 * 演示卡片和最近几条读取记录。卡片贴近手机即由系统读卡回调处理，这里不等待任何结果。
 */
@Composable
fun HomeScreen(
    state: ReaderUiState,
    onReadCard: () -> Unit,
    onOpenBridge: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSaved: () -> Unit,
    onOpenLab: () -> Unit,
    onOpenSettings: () -> Unit,
    onReadDocument: () -> Unit,
    onOpenNfcSettings: () -> Unit,
    onOpenDemo: (DemoCard) -> Unit,
    onOpenHistoryEntry: (HistoryEntry) -> Unit,
) {
    // The header row sits outside the LazyColumn, so it stays in place while the list below it
    // scrolls.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark(42.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the title column take the width that remains after the logo and
            // spacer, which pushes the settings button to the right edge.
            Column(Modifier.weight(1f)) {
                Text("卡阅", color = ink, style = MaterialTheme.typography.titleLarge)
                Text("离线读卡 · 只读 · 数据留在本机", color = mist, style = MaterialTheme.typography.bodySmall)
            }
            // This icon and the last row of the navigation panel both call onOpenSettings, so
            // settings has two entry points.
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = "设置", tint = inkSecondary)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // NfcPanel receives only the two flags and two callbacks, not the whole state.
            item {
                NfcPanel(
                    supported = state.nfcSupported,
                    enabled = state.nfcEnabled,
                    onReadCard = onReadCard,
                    onOpenNfcSettings = onOpenNfcSettings,
                )
            }
            item {
                Panel(padding = 8.dp) {
                    SettingRow("读取证件", "护照与通行证等电子证件，需先填写机读区信息", onReadDocument, "进入")
                    Divider()
                    // The counts read state.history and state.savedCards directly, so they update
                    // whenever a new state is recomposed.
                    SettingRow("读取记录", "共 ${state.history.size} 条", onOpenHistory, "查看")
                    Divider()
                    SettingRow("我的卡包", "共 ${state.savedCards.size} 张", onOpenSaved, "打开")
                    Divider()
                    SettingRow("电脑桥接", "把下一张读到的卡交给同一局域网的电脑", onOpenBridge, "进入")
                    Divider()
                    SettingRow("卡阅实验室", "深度探测、密钥库与原始数据", onOpenLab, "进入")
                    Divider()
                    SettingRow("设置", "外观、本机数据、密钥与更新", onOpenSettings, "打开")
                }
            }
            item { EyebrowCondensed("演示卡片") }
            // chunked(2) splits the entries into pairs; with five entries, for example, the rows
            // hold 2, 2 and 1 tiles.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Two tiles per row, in DemoCard's declaration order.
                    DemoCard.entries.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each tile gets weight 1f, so the two tiles in a full row share its
                            // width equally.
                            row.forEach { card ->
                                DemoTile(card, Modifier.weight(1f)) { onOpenDemo(card) }
                            }
                            // A lone tile in the last row is paired with an equal-weight spacer,
                            // so it keeps half the width instead of stretching across the row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // Only the three newest entries show here; the full list is one tap away.
            if (state.history.isNotEmpty()) {
                // Both the heading and the panel sit inside the isNotEmpty check, so an empty
                // history adds neither.
                item { EyebrowCondensed("最近读取") }
                item {
                    Panel(padding = 8.dp) {
                        // take(3) returns the whole list when it has fewer than three entries; the
                        // index is used only to place dividers between rows, never above the
                        // first.
                        state.history.take(3).forEachIndexed { i, entry ->
                            if (i > 0) Divider()
                            // The subtitle joins protocols and time and drops blank parts first;
                            // if protocolsDisplay() is blank, only the time label shows, with no
                            // leading separator.
                            SettingRow(
                                entry.title,
                                listOf(entry.protocolsDisplay(), entry.timeLabel())
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · "),
                                { onOpenHistoryEntry(entry) },
                                "打开",
                            )
                        }
                    }
                }
            }
        }
    }
}

/** NFC 状态面板：不支持、未开启（可去系统设置开启）或已就绪。 */
@Composable
private fun NfcPanel(
    supported: Boolean,
    enabled: Boolean,
    onReadCard: () -> Unit,
    onOpenNfcSettings: () -> Unit,
) {
    // Content is laid out top to bottom: card mark, status title, detail text, then the optional
    // button.
    Panel {
        // The mark scales with both sides, so a fixed box keeps its cards inside the panel.
        NfcCardMark(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 220.dp, height = 140.dp),
        )
        Spacer(Modifier.height(12.dp))
        // supported is tested first, so a device without NFC always gets the unsupported text,
        // whatever the enabled flag says.
        val (title, detail) = when {
            !supported -> "此设备不支持 NFC" to "仍可查看演示卡片、读取记录与卡包。"
            !enabled -> "NFC 未开启" to "开启 NFC 后，把卡片贴近手机背面即可读取。"
            else -> "NFC 已开启" to "把交通卡、银行卡或其他卡片贴近手机背面即可读取。"
        }
        // Both the unsupported and the switched-off states show their title in amber; only the
        // ready state uses the normal ink colour.
        Text(
            title,
            color = if (supported && enabled) ink else amber,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text(detail, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))
        // With NFC off the button leads to the system settings; without hardware there is nothing
        // to offer.
        if (supported) {
            // The click target and the label below follow the same enabled flag, so the button
            // text always matches the action it runs.
            Button(
                onClick = if (enabled) onReadCard else onOpenNfcSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = pine, contentColor = paper),
            ) {
                Text(if (enabled) "读卡" else "去开启 NFC")
            }
        }
    }
}

/**
 * One demo card tile: the caller supplies the width modifier and the click action, and the tile
 * adds a minimum height, a rounded border and a centred icon over the label. Every tile draws the
 * same pine card icon, and the label wraps to at most two lines.
 */
@Composable
private fun DemoTile(card: DemoCard, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier
            .heightIn(min = 88.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = paper,
        border = BorderStroke(1.dp, hairline),
    ) {
        Column(
            Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BankCardMark(Modifier.size(44.dp), color = pine)
            Spacer(Modifier.height(4.dp))
            Text(
                card.label,
                color = ink,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}
