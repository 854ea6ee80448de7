/*
 * Shows stored history entries as a scrolling list, or an empty-state panel when there are none,
 * and turns taps into the caller's callbacks. The only state held here is whether the clear
 * confirmation is open. The top bar's clear action only sets that flag, and onClear runs only from
 * the dialog's confirm button. HistoryRow draws each entry and gives opening, deleting and sending
 * to the bridge separate click targets.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.data.HistoryEntry
import com.garnovio.app.protocol.Hex
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine

/**
 * 读取记录：最近读过的卡片，点开查看，可单条删除、全部清空或发到电脑桥接。
 * 记录里的卡号已脱敏，不含原始 APDU。
 */
@Composable
fun HistoryScreen(
    history: List<HistoryEntry>,
    onBack: () -> Unit,
    onOpen: (HistoryEntry) -> Unit,
    onDelete: (String) -> Unit,
    onClear: () -> Unit,
    onAddToBridge: (HistoryEntry) -> Unit,
) {
    // This uses plain remember, not rememberSaveable, so an open confirmation closes after a
    // configuration change.
    val confirmClear = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        SimpleTopBar(
            "读取记录",
            onBack,
            actions = {
                // Clearing an empty list would do nothing, so the action only shows with entries.
                if (history.isNotEmpty()) {
                    TextButton(
                        onClick = { confirmClear.value = true },
                        modifier = Modifier.heightIn(min = 44.dp),
                    ) { Text("清空") }
                }
            },
        )
        // With no entries, a centred panel explains that saved reads appear here instead of
        // showing an empty list.
        if (history.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Panel {
                    Text("还没有读取记录", style = MaterialTheme.typography.titleMedium, color = ink)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "开启自动保存后，每次读卡的结果会记在这里。",
                        style = MaterialTheme.typography.bodyMedium,
                        color = inkSecondary,
                    )
                }
            }
        } else {
            // Rows are 12 dp apart, and the 28 dp bottom padding leaves space after the last row.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id keeps each row's state with its entry when a deletion shifts the
                // others. Ids must be unique, because LazyColumn rejects duplicate keys.
                items(history, key = { it.id }) { entry ->
                    HistoryRow(
                        entry = entry,
                        onClick = { onOpen(entry) },
                        onDelete = { onDelete(entry.id) },
                        onAddToBridge = { onAddToBridge(entry) },
                    )
                }
            }
        }
    }

    // The dialog is outside the Column, so it overlays the whole screen. Its text counts
    // history.size as it stands when the dialog is composed.
    if (confirmClear.value) {
        // Confirming calls onClear and then closes the dialog. Dismissing or cancelling only
        // closes it.
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(onClick = { onClear(); confirmClear.value = false }) { Text("全部清空", color = ink) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) { Text("取消") }
            },
            title = { Text("清空读取记录") },
            text = { Text("将删除全部 ${history.size} 条记录，无法恢复。") },
            containerColor = paper,
        )
    }
}

@Composable
private fun HistoryRow(
    entry: HistoryEntry,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onAddToBridge: () -> Unit,
) {
    // This copies Panel's look (18 dp corners, paper fill, hairline border) without Panel's inner
    // padding, so the clickable Row fills the surface.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = paper,
        border = BorderStroke(1.dp, hairline),
    ) {
        // The whole row opens the entry. The end padding is only 4 dp because the 44 dp delete
        // button supplies its own spacing.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(start = 16.dp, end = 4.dp, top = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The protocol line and its spacer appear only when protocolsDisplay gives
                // non-blank text.
                entry.protocolsDisplay().takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = pine, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                }
                Text(entry.title, style = MaterialTheme.typography.titleMedium, color = ink, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                // The stored number is already masked, so it is shown as kept.
                val sub = listOfNotNull(entry.subtitle, entry.number).joinToString(" · ")
                // Null parts are dropped before joining. For example, subtitle "X" with no number
                // gives "X", and both missing gives "", which skips this line and its spacer.
                if (sub.isNotBlank()) {
                    Text(sub, style = MaterialTheme.typography.bodySmall, color = inkSecondary, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                }
                // The time label and balance are joined with " · ", and blank or null parts are
                // left out. The balance uses the first wallet's currency, so a balance needs at
                // least one wallet, since first() throws on an empty list.
                Text(
                    listOfNotNull(
                        entry.timeLabel().takeIf { it.isNotBlank() },
                        entry.balanceCents?.let { "余额 ${Hex.money(it, entry.wallets.first().currency)}" },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = mist,
                )
                // This button sits inside the clickable Row, but its own click handler takes the
                // tap, so sending to the bridge does not also open the entry.
                TextButton(onClick = onAddToBridge, modifier = Modifier.heightIn(min = 44.dp)) {
                    Text("发到电脑")
                }
            }
            // A single entry is deleted at once with no confirmation, unlike clearing all entries.
            IconButton(onClick = onDelete, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Filled.DeleteOutline, contentDescription = "删除", tint = inkSecondary)
            }
        }
    }
}
