/*
 * Lists the user's saved card records, or shows an empty-state prompt that leads to reading a
 * card. Two remembered holders record which card is being renamed or deleted. Tapping a row's icon
 * fills one of them, which brings up the matching dialog below the layout. Confirming or
 * dismissing a dialog clears the holder. The screen never changes the list itself. It only reports
 * the card id, and the new name for a rename, to the caller, which must pass back an updated list.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.data.SavedCard
import com.garnovio.app.protocol.Hex
import com.garnovio.app.ui.components.MetaTag
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.ProtocolTag
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.components.StatusTag
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper

@Composable
fun SavedCardsScreen(
    cards: List<SavedCard>,
    onBack: () -> Unit,
    onOpen: (SavedCard) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onReadCard: () -> Unit,
) {
    // Holds the card whose rename dialog is open, and null means no dialog. A plain remember keeps
    // this across recomposition but not across a configuration change, so an open dialog closes on
    // rotation.
    val renaming = remember { mutableStateOf<SavedCard?>(null) }
    // Works the same way as renaming, but drives the delete confirmation.
    val deleting = remember { mutableStateOf<SavedCard?>(null) }

    Column(Modifier.fillMaxSize()) {
        SimpleTopBar("我的卡包", onBack = onBack)
        // An empty list replaces the whole scrolling area with a centred prompt, so the storage
        // notice below only appears once at least one card exists.
        if (cards.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Panel {
                        Text("还没有保存的卡片或证件",
                            style = MaterialTheme.typography.titleMedium, color = ink)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "读卡或读证后点右上角「保存」，完整字段会保存在这里，并可自定义名称。",
                            style = MaterialTheme.typography.bodyMedium, color = inkSecondary,
                        )
                        Spacer(Modifier.height(16.dp))
                        OutlinedButton(
                            onReadCard,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, hairline),
                        ) { Text("去读取 / 解析") }
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The notice is a normal first item, so it scrolls away with the cards and gets
                // the same 12dp spacedBy gap as the rows.
                item {
                    Text(
                        "仅保存在本机加密存储，不用于测试卡、不计次。删除即不可恢复。",
                        style = MaterialTheme.typography.bodySmall, color = inkSecondary,
                    )
                }
                // Keying by id keeps each row's identity stable when cards are deleted or
                // reordered. LazyColumn requires these keys to be unique, so two cards sharing an
                // id would fail at runtime.
                items(cards, key = { it.id }) { card ->
                    SavedCardRow(
                        card = card,
                        onClick = { onOpen(card) },
                        onRename = { renaming.value = card },
                        onDelete = { deleting.value = card },
                    )
                }
            }
        }
    }

    // The lambdas capture the card as it was when the pencil was tapped. The rename is therefore
    // sent for that card's id even if the list recomposes while the dialog is open. The callback
    // runs before the holder is cleared.
    renaming.value?.let { card ->
        NameDialog(
            title = "重命名卡片",
            initial = card.name,
            onDismiss = { renaming.value = null },
            onConfirm = { name -> onRename(card.id, name); renaming.value = null },
        )
    }
    // Tapping outside the dialog or pressing cancel only clears the holder. Only the confirm
    // button reaches onDelete.
    deleting.value?.let { card ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = { onDelete(card.id); deleting.value = null }) {
                    Text("删除", color = ink)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }) { Text("取消") }
            },
            title = { Text("删除卡片") },
            text = { Text("${card.name} 的完整读取数据将被删除，无法恢复。") },
        )
    }
}

@Composable
private fun SavedCardRow(card: SavedCard, onClick: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    // Builds one row: tags, name, a subtitle line and a meta line. The row itself opens the card,
    // and the two trailing icons only signal rename or delete intent upward.
    val identity = card.report.identity
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = paper,
        border = BorderStroke(1.dp, hairline),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(start = 16.dp, end = 4.dp, top = 14.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column whatever width is left after the two 44dp buttons, so
            // long names are cut by maxLines instead of pushing the icons off screen.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the first protocol gets a tag. With no protocols the 8dp spacer is
                    // still placed, so the status tag starts indented.
                    identity.protocols.firstOrNull()?.let { ProtocolTag(it) }
                    Spacer(Modifier.width(8.dp))
                    StatusTag(identity.status)
                    if (card.report.partial) {
                        Spacer(Modifier.width(6.dp)); MetaTag("部分数据")
                    }
                }
                Spacer(Modifier.height(7.dp))
                Text(card.name, style = MaterialTheme.typography.titleMedium,
                    color = ink, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                // Nulls are dropped before joining. For example, subtitle "A" plus a number gives
                // "A · <masked number>", and a null number gives "A". When both are null the
                // joined string is empty and ifBlank falls back to the title.
                val sub = listOfNotNull(identity.subtitle, identity.number?.let { Hex.maskNumber(it) })
                    .joinToString(" · ").ifBlank { identity.title }
                Text(sub, style = MaterialTheme.typography.bodySmall,
                    color = inkSecondary, maxLines = 1)
                Spacer(Modifier.height(5.dp))
                // Gives the save time and the transaction count, for example "<time> · 3 条交易". A
                // report with no transactions shows "0 条交易".
                Text(
                    listOfNotNull(
                        Hex.prettyDateTime(card.savedAt),
                        "${card.report.transactions.size} 条交易",
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = mist,
                )
            }
            // The IconButtons handle their own clicks, so tapping them does not also trigger the
            // row's clickable and open the card.
            IconButton(onClick = onRename, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Filled.Edit, contentDescription = "重命名", tint = inkSecondary)
            }
            IconButton(onClick = onDelete, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Filled.DeleteOutline, contentDescription = "删除", tint = inkSecondary)
            }
        }
    }
}

/**
 * A public, reusable name prompt with an overridable confirm label. The caller controls visibility
 * and must close it in both onDismiss and onConfirm.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirmText: String = "保存",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The initial value is read only when the dialog enters composition. A later change to initial
    // while the dialog stays shown does not reset the field.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text.value.trim()) },
                modifier = Modifier.heightIn(min = 44.dp),
            ) { Text(confirmText, color = ink) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 44.dp)) { Text("取消") }
        },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("名称") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "留空将使用卡片默认名称。",
                    style = MaterialTheme.typography.bodySmall, color = mist,
                )
            }
        },
    )
}
