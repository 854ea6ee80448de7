/*
 * Shows a single ReadReport as a scrolling list: identity, action buttons, balances, warnings,
 * transactions, other applications on the card, applications, and finally the raw-data accordion.
 * Only two pieces of state live here: whether the name dialog is open and which transaction's note
 * is being edited. Both dialogs are composed after the Column, so they appear over it. Saving,
 * renaming, note edits, the full-number toggle, copying and bridging are all passed to caller
 * callbacks. The caller's showFullPan flag reaches the identity number, the variant numbers and
 * every sensitive CardField, so one toggle unmasks all of them together.
 */
package com.garnovio.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garnovio.app.model.CardField
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.TransactionMode
import com.garnovio.app.protocol.Hex
import com.garnovio.app.ui.components.MetaTag
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.ProtocolTag
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.components.StatusTag
import com.garnovio.app.ui.components.transportIcon
import com.garnovio.app.ui.theme.LocalAppPalette
import com.garnovio.app.ui.theme.amber
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine
import kotlin.math.abs

/**
 * 读取结果：卡片身份、钱包、交易、子卡、应用与原始数据。卡号默认脱敏，可切换显示完整；
 * 可保存到卡包、给交易加备注、复制诊断报告或发到电脑桥接。
 */
@Composable
fun ResultScreen(
    report: ReadReport,
    fromHistory: Boolean,
    showFullPan: Boolean,
    savedName: String?,
    onBack: () -> Unit,
    onToggleFullPan: () -> Unit,
    onSave: (String) -> Unit,
    onSaveNote: (String, String?) -> Unit,
    onAddToBridge: () -> Unit,
    onCopy: () -> Unit,
) {
    // Set by the top-bar button and cleared by either outcome of NameDialog.
    val naming = remember { mutableStateOf(false) }
    // The transaction whose note is being edited; null means no dialog.
    val editingNote = remember { mutableStateOf<TransactionInfo?>(null) }
    // Keyed on report, so a new report gets a new RawDataPanelItem, while recompositions with the
    // same report reuse the existing one.
    val rawPanel = remember(report) { RawDataPanelItem(report) }

    Column(Modifier.fillMaxSize()) {
        // A saved card shows its saved name as the title instead of the generic heading.
        SimpleTopBar(
            savedName ?: "读取结果",
            onBack,
            actions = {
                // Demo reports are never saved, so they get no save action.
                if (!report.demo) {
                    // Save and rename both open the same NameDialog; only the button text and the
                    // dialog title depend on savedName.
                    TextButton(onClick = { naming.value = true }, modifier = Modifier.heightIn(min = 44.dp)) {
                        Text(if (savedName == null) "保存" else "重命名")
                    }
                }
            },
        )
        // Sections appear in this fixed order, and each conditional section, including its
        // heading, is skipped entirely when its list is empty.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The identity panel and the two action buttons are always shown, even for demo
            // reports.
            item {
                IdentityPanel(report, fromHistory, showFullPan, onToggleFullPan)
            }
            // Both buttons carry weight(1f), so they split the row equally.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = onCopy,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        shape = MaterialTheme.shapes.medium,
                        border = BorderStroke(1.dp, hairline),
                    ) { Text("复制报告", color = ink) }
                    OutlinedButton(
                        onClick = onAddToBridge,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        shape = MaterialTheme.shapes.medium,
                        border = BorderStroke(1.dp, hairline),
                    ) { Text("发到电脑", color = ink) }
                }
            }
            if (report.wallets.isNotEmpty()) {
                item {
                    Panel {
                        EyebrowCondensed("余额")
                        // Each wallet starts with a 10dp spacer, which also separates the first
                        // wallet from the heading.
                        report.wallets.forEach { wallet ->
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(wallet.label, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                                    Text(
                                        Hex.money(wallet.balanceCents, wallet.currency),
                                        color = pine,
                                        style = MaterialTheme.typography.headlineSmall,
                                    )
                                    // listOfNotNull drops a missing note or source, so each value
                                    // that is present gets its own line and absent ones leave no
                                    // gap.
                                    listOfNotNull(wallet.note, wallet.source).forEach {
                                        Text(it, color = mist, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                                // The tag stays at the right edge because the text column before
                                // it takes all the remaining width.
                                ProtocolTag(wallet.protocol)
                            }
                        }
                    }
                }
            }
            if (report.warnings.isNotEmpty()) {
                item {
                    Panel {
                        EyebrowCondensed("提醒")
                        report.warnings.forEach {
                            Spacer(Modifier.height(6.dp))
                            Text(it, color = amber, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            if (report.transactions.isNotEmpty()) {
                // The heading counts every transaction in the report; each transaction then
                // becomes its own lazy item.
                item { EyebrowCondensed("交易记录 · ${report.transactions.size} 条 · 点按添加备注") }
                // No item keys: two records may share a fingerprint, and lazy keys must be unique.
                items(report.transactions) { tx ->
                    TransactionRow(tx, onClick = { editingNote.value = tx })
                }
            }
            if (report.variants.isNotEmpty()) {
                item { EyebrowCondensed("卡内其他应用") }
                // Each variant is its own lazy item and Panel, unlike the applications, which
                // share a single panel.
                items(report.variants) { variant ->
                    Panel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ProtocolTag(variant.protocol)
                            Spacer(Modifier.width(8.dp))
                            Text(variant.label, color = ink, style = MaterialTheme.typography.titleSmall)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(variant.identity.title, color = ink, style = MaterialTheme.typography.bodyMedium)
                        variant.identity.number?.let {
                            // A variant's number uses the same showFullPan switch and
                            // Hex.maskNumber as the main identity number.
                            Text(
                                "${variant.identity.numberLabel} ${if (showFullPan) it else Hex.maskNumber(it)}",
                                color = inkSecondary,
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // A variant's wallets are shown as single label-and-amount lines rather
                        // than the large balance layout above.
                        variant.wallets.forEach {
                            Text(
                                "${it.label} ${Hex.money(it.balanceCents, it.currency)}",
                                color = pine,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // For a variant only the number of transactions is shown; its transactions
                        // get no rows and cannot take notes here.
                        if (variant.transactions.isNotEmpty()) {
                            Text("${variant.transactions.size} 条交易", color = mist, style = MaterialTheme.typography.bodySmall)
                        }
                        variant.applicationAid?.let {
                            FieldLine("AID", it, mono = true)
                        }
                    }
                }
            }
            if (report.applications.isNotEmpty()) {
                item {
                    Panel {
                        EyebrowCondensed("应用")
                        // Every application starts with a spacer, and from the second application
                        // on a divider plus a second spacer separate it from the previous one.
                        report.applications.forEachIndexed { i, app ->
                            Spacer(Modifier.height(10.dp))
                            if (i > 0) {
                                Divider()
                                Spacer(Modifier.height(10.dp))
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(app.label, color = ink, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                                ProtocolTag(app.protocol)
                            }
                            FieldLine("AID", app.aid, mono = true)
                            // Fields go through CardFieldLine, so sensitive values stay masked
                            // until showFullPan is on.
                            app.fields.forEach { CardFieldLine(it, showFullPan) }
                            app.note?.let { Text(it, color = mist, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
            item {
                // Item is an extension on LazyItemScope declared inside RawDataPanelItem;
                // with(rawPanel) supplies the object, and the item block supplies the scope.
                with(rawPanel) { Item() }
            }
        }
    }

    // A new save is prefilled with the card's identity title, and a rename is prefilled with the
    // current name; dismissing closes the dialog without calling onSave.
    if (naming.value) {
        NameDialog(
            title = if (savedName == null) "保存到卡包" else "重命名卡片",
            initial = savedName ?: report.identity.title,
            onDismiss = { naming.value = false },
            onConfirm = { name -> onSave(name); naming.value = false },
        )
    }
    // The dialog is prefilled with the existing note, or with an empty field when there is none.
    // Since NoteDialog trims, input of only spaces arrives as an empty string, and ifBlank turns
    // it into null.
    editingNote.value?.let { tx ->
        NoteDialog(
            initial = tx.note.orEmpty(),
            onDismiss = { editingNote.value = null },
            // A blank note removes the stored one; the ledger keys notes by the fingerprint.
            onConfirm = { note ->
                onSaveNote(tx.fingerprint(), note.ifBlank { null })
                editingNote.value = null
            },
        )
    }
}

/**
 * FlowRow needs the opt-in; it wraps the tags onto further lines when they do not fit the width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IdentityPanel(
    report: ReadReport,
    fromHistory: Boolean,
    showFullPan: Boolean,
    onToggleFullPan: () -> Unit,
) {
    val identity = report.identity
    // Decoding once per photo; bytes the platform cannot decode simply show no photo.
    val photo = remember(report.photoJpeg) {
        // Errors thrown while decoding are caught by runCatching, and a null result from
        // decodeByteArray also leaves photo null, so either case simply shows no image.
        report.photoJpeg?.let { bytes ->
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
        }
    }
    Panel {
        // Tag order is fixed: protocols, status, category, then the partial, demo and history
        // markers when they apply.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            identity.protocols.forEach { ProtocolTag(it) }
            StatusTag(identity.status)
            MetaTag(identity.category.display)
            if (report.partial) MetaTag("部分数据")
            if (report.demo) MetaTag("演示")
            if (fromHistory) MetaTag("读取记录")
        }
        Spacer(Modifier.height(10.dp))
        // The photo, when present, sits to the right of the title at 96dp wide; FillWidth scales
        // its height to keep the image's aspect ratio.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(identity.title, color = ink, style = MaterialTheme.typography.headlineSmall)
                identity.subtitle?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            photo?.let {
                Spacer(Modifier.width(12.dp))
                Image(
                    bitmap = it,
                    contentDescription = "证件照片",
                    modifier = Modifier
                        .width(96.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
        // The number row, and with it the show/hide button, appears only when the identity has a
        // number. Without one, this panel offers no toggle, yet sensitive fields still follow
        // showFullPan.
        identity.number?.let { number ->
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(identity.numberLabel, color = mist, style = MaterialTheme.typography.labelSmall)
                    Text(
                        if (showFullPan) number else Hex.maskNumber(number),
                        color = ink,
                        style = MaterialTheme.typography.titleMedium,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                TextButton(onClick = onToggleFullPan, modifier = Modifier.heightIn(min = 44.dp)) {
                    Text(if (showFullPan) "隐藏" else "显示完整")
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        identity.issuer?.let { FieldLine("发卡机构", it) }
        // distinct collapses equal city and province into one value, so "X" and "X" give "X"
        // rather than "X · X"; when both are absent the joined string is blank and no line is
        // drawn.
        listOfNotNull(identity.city, identity.province).distinct().joinToString(" · ")
            .takeIf { it.isNotBlank() }?.let { FieldLine("所属地", it) }
        // The line appears when at least one end is known. Each end is passed through
        // Hex.prettyDate, and any end for which that returns null is shown as "?".
        if (identity.validFrom != null || identity.validTo != null) {
            FieldLine(
                "有效期",
                listOf(identity.validFrom, identity.validTo)
                    .joinToString(" – ") { Hex.prettyDate(it) ?: "?" },
            )
        }
        identity.cardType?.let { FieldLine("卡类型", it) }
        identity.country?.let { FieldLine("国家/地区", it) }
        identity.bin?.let { FieldLine("BIN", it, mono = true) }
        identity.fields.forEach { CardFieldLine(it, showFullPan) }
        identity.note?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = mist, style = MaterialTheme.typography.bodySmall)
        }
        // A blank UID is left out entirely rather than shown as an empty line.
        if (report.uid.isNotBlank()) FieldLine("UID", report.uid, mono = true)
        // The footer joins the tech string and the formatted scan time; a blank tech, or a null
        // time, is dropped together with its separator.
        Text(
            listOfNotNull(report.tech.takeIf { it.isNotBlank() }, Hex.prettyDateTime(report.scannedAtEpochMs))
                .joinToString(" · "),
            color = mist,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** 一笔交易：方式图标、标题与地点、时间与标记、金额与交易后余额，以及本机备注。 */
@Composable
private fun TransactionRow(tx: TransactionInfo, onClick: () -> Unit) {
    // Colours come from the composition-local palette, so transaction tones follow the current
    // theme.
    val palette = LocalAppPalette.current
    // The when has no else branch, so adding a TransactionMode value will not compile until it is
    // given a colour pair here.
    val (tone, toneSoft) = when (tx.mode) {
        TransactionMode.METRO -> palette.metro to palette.metroSoft
        TransactionMode.BUS -> palette.bus to palette.busSoft
        TransactionMode.FERRY -> palette.ferry to palette.ferrySoft
        TransactionMode.TAXI -> palette.taxi to palette.taxiSoft
        TransactionMode.RETAIL -> palette.retail to palette.retailSoft
        TransactionMode.TOP_UP -> palette.pine to palette.pineSoft
        TransactionMode.OTHER -> palette.slate to palette.slateSoft
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = paper,
        border = BorderStroke(1.dp, hairline),
    ) {
        // clickable comes before padding, so the padded area of the row also responds to taps.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(toneSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(transportIcon(tx.mode), contentDescription = tx.mode.display, tint = tone, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(tx.title, color = ink, style = MaterialTheme.typography.titleSmall)
                // Line, station and city often repeat inside the subtitle; only the missing ones are added.
                val place = (listOfNotNull(tx.subtitle) +
                    listOfNotNull(tx.line, tx.station, tx.city).filter { tx.subtitle?.contains(it) != true })
                    .distinct()
                    .joinToString(" · ")
                if (place.isNotBlank()) {
                    Text(place, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // An unparseable date falls back to the raw string, and trim removes the trailing
                // space when time is empty.
                Text(
                    "${Hex.prettyDate(tx.date) ?: tx.date} ${tx.time}".trim(),
                    color = mist,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The tag row is drawn only when there is at least one flag or the archived
                // marker.
                if (tx.flags.isNotEmpty() || tx.archived) {
                    Spacer(Modifier.height(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        tx.flags.forEach { MetaTag(it.display) }
                        if (tx.archived) MetaTag("本机累计")
                    }
                }
                tx.note?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    Text("备注：$it", color = pine, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // Amounts are shown unsigned by Hex.money; the sign comes from the direction.
                val sign = when (tx.direction) {
                    TransactionDirection.SPEND -> "-"
                    TransactionDirection.TOP_UP -> "+"
                    else -> ""
                }
                // A zero amount without a fare shows the mode name instead of a price. abs removes
                // any stored sign, so -350 with SPEND becomes "-" plus money(350), and an unknown
                // direction shows no sign.
                Text(
                    if (tx.hasFare || tx.amountCents != 0L) sign + Hex.money(abs(tx.amountCents), tx.currency)
                    else tx.mode.display,
                    color = if (tx.direction == TransactionDirection.TOP_UP) pine else ink,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The balance line appears only when the record carries a balance after the
                // transaction.
                tx.balanceAfterCents?.let {
                    Text("余额 ${Hex.money(it, tx.currency)}", color = mist, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The label column is fixed at 96dp, so values line up across rows; the value takes the rest of
 * the width and wraps onto further lines.
 */
@Composable
private fun FieldLine(label: String, value: String, mono: Boolean = false) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = mist, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(96.dp))
        Text(
            value,
            color = ink,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = if (mono) FontFamily.Monospace else null,
            modifier = Modifier.weight(1f),
        )
    }
}

// Sensitive field values follow the same full-number switch as the card number.
@Composable
private fun CardFieldLine(field: CardField, showFullPan: Boolean) {
    // Non-sensitive fields always show their full value; only sensitive ones depend on the toggle.
    FieldLine(
        field.label,
        if (field.sensitive && !showFullPan) Hex.maskNumber(field.value) else field.value,
        field.mono,
    )
}

/** 交易备注：留空保存即删除备注。 */
@Composable
private fun NoteDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initial is read only when the dialog enters composition; it leaves
    // composition whenever editingNote is null, so each opening starts again from the current
    // note.
    val text = remember { mutableStateOf(initial) }
    // Confirming passes the trimmed text, so leading and trailing spaces are never saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(text.value.trim()) }, modifier = Modifier.heightIn(min = 44.dp)) {
                Text("保存", color = ink)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 44.dp)) { Text("取消") }
        },
        title = { Text("交易备注") },
        text = {
            Column {
                // take(80) caps the note at 80 characters by cutting off longer input, including
                // pasted text; singleLine keeps the field on one line.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Text("备注只保存在本机，留空保存即删除。", style = MaterialTheme.typography.bodySmall, color = mist)
            }
        },
        containerColor = paper,
    )
}
