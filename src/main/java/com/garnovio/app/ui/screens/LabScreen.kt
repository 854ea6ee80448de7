/*
 * Renders the card lab as four pages, switched by a local `LabPage` state in `LabScreen`: a menu
 * hub, key management, reading, and report data. The caller owns `report`, `error`, `writeTest`
 * and `cardKeys`, and every change goes back through callbacks. Only page navigation, the
 * write-confirm dialog and the entry timestamp are kept here. Opening the read page records the
 * current report's `scannedAtEpochMs`, and a `LaunchedEffect` compares each new timestamp with it
 * to jump to the data page once a fresh card is read. On the data page, the top bar exports
 * `report.toText()` to a user-chosen text file through the Storage Access Framework, or copies it
 * to the clipboard.
 */
package com.garnovio.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garnovio.app.protocol.CardKeyStore
import com.garnovio.app.protocol.Hex
import com.garnovio.app.protocol.LabReport
import com.garnovio.app.protocol.LabSection
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.amber
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine
import com.garnovio.app.ui.theme.pineSoft
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 「卡阅实验室」页面：实验菜单、密钥管理、读卡操作与基本数据四个分页。
 *
 * 进入页面默认落到「实验菜单」；子页按返回回到菜单，菜单再返回才退出实验室。
 * 「基本数据」分页可把读卡报告导出为 txt 或复制到剪贴板。
 */

/** 「卡阅实验室」当前展开的分页。默认进 [MENU]。 */
private enum class LabPage(val title: String) {
    /** 主菜单：各分页入口。 */
    MENU("卡阅实验室"),

    /** 密钥：文件导入 / 粘贴导入 / 导入密钥列表（删除 / 全部清除）。 */
    KEYS("内置密钥"),

    /** 读卡操作：状态、写测试开关与查看数据的入口。 */
    READ("读卡操作"),

    /** 基本数据：读卡报告各 section + 警告。 */
    DATA("基本数据")
}

/**
 * @param writeTest 写测试开关；开启前先经确认弹窗。
 * @param cardKeys 本机导入的卡密钥；内置公开密钥不在此列。
 */
@Composable
fun LabScreen(
    report: LabReport?,
    writeTest: Boolean,
    error: String?,
    cardKeys: List<CardKeyStore.Entry>,
    onWriteTestChange: (Boolean) -> Unit,
    onImportKeys: (String) -> Unit,
    onImportKeysFromFile: (Uri) -> Unit,
    onRemoveCardKey: (Int) -> Unit,
    onClearCardKeys: () -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit
) {
    // Held with `remember`, so the page is lost when `LabScreen` leaves composition and the next
    // entry starts at `MENU` again.
    var page by remember { mutableStateOf(LabPage.MENU) }

    // 写测试确认：开关需先经此弹窗再生效。
    var confirmWrite by remember { mutableStateOf(false) }

    // 进入「读卡操作」时的 scannedAtEpochMs；用来识别读完一张新卡，自动从「读卡操作」跳到「基本数据」。
    var scanTimeAtEntry by remember { mutableStateOf<Long?>(null) }

    // Both are read here during composition because the click and activity-result lambdas below
    // run later, outside a composable context, and cannot read composition locals themselves.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    // 导出读卡报告到 TXT：用 SAF「创建文档」弹系统保存框。
    // 用户取消保存框时 uri 为 null，直接忽略即可。
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        val body = report?.toText()
        // The report is read when the save dialog returns, not when it was opened, so `body` is
        // null if the report was cleared meanwhile. A cancelled dialog gives a null `uri`, and in
        // either case nothing is written and no toast appears.
        if (uri != null && body != null) {
            // `runCatching` covers both failure paths: an exception thrown by `openOutputStream`
            // or `write`, and a null stream, which `?: kotlin.error(...)` turns into an
            // `IllegalStateException` with its own message.
            val writeResult = runCatching {
                context.contentResolver.openOutputStream(uri)?.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    ?: kotlin.error("无法打开导出文件")
            }
            // The failure toast shows the exception's message, falling back to a generic text when
            // the exception has no message.
            val message = if (writeResult.isSuccess) "报告已导出"
            else "导出失败：${writeResult.exceptionOrNull()?.message ?: "未知错误"}"
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // 系统返回键在子页时先回到主菜单
    BackHandler(enabled = page != LabPage.MENU) { page = LabPage.MENU }

    // 读完一张新卡后自动落到「基本数据」：只在仍停在读卡页、且 scannedAtEpochMs 和入口处不同时才跳。
    LaunchedEffect(report?.scannedAtEpochMs) {
        // The effect is keyed on the timestamp, so it reruns only when a report with a different
        // scan time arrives. For example, entering READ with a report scanned at 1000 stores 1000;
        // a new scan at 2000 gives 2000 ≠ 1000, so the page moves to DATA.
        val current = report?.scannedAtEpochMs
        // With no report at entry, `scanTimeAtEntry` is null and the first non-null scan time
        // differs, so it jumps. A new report arriving while on MENU, KEYS or DATA never changes
        // the page.
        if (page == LabPage.READ && current != null && current != scanTimeAtEntry) {
            page = LabPage.DATA
        }
    }

    // The top bar comes first, then the current page fills the rest of the column.
    Column(modifier = Modifier.fillMaxSize()) {
        // The bar title follows the current page. Back from a sub-page only returns to MENU,
        // matching the `BackHandler` above, so both back paths behave the same.
        SimpleTopBar(
            title = page.title,
            onBack = {
                // 子页返回主菜单；主菜单再返回才真正退出实验室
                if (page == LabPage.MENU) onBack() else page = LabPage.MENU
            },
            actions = {
                if (page == LabPage.DATA && report != null) {
                    // 导出 txt 报告（系统保存面板）与复制报告，44 dp 触控高度
                    TextButton(
                        onClick = {
                            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                                .format(Date(report.scannedAtEpochMs))
                            // 打不开保存界面时只提示，不让实验页崩掉
                            runCatching { exportLauncher.launch("卡阅实验室-$stamp.txt") }
                                .onFailure { Toast.makeText(context, "无法打开导出界面", Toast.LENGTH_LONG).show() }
                        },
                        modifier = Modifier.heightIn(min = 44.dp)
                    ) { Text("导出") }
                    // Copy uses the same `toText()` as export, so the clipboard and the exported
                    // file carry identical text. The export stamp is formatted with `Locale.US` in
                    // the device's default time zone, giving names of the form
                    // `卡阅实验室-yyyyMMdd-HHmmss.txt` with ASCII digits.
                    TextButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(report.toText()))
                            Toast.makeText(context, "报告已复制", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.heightIn(min = 44.dp)
                    ) { Text("复制报告") }
                }
            }
        )

        // Exactly one page body is composed at a time. State inside a page (such as the KEYS
        // dialogs) is dropped when the user navigates away.
        when (page) {
            // `scanTimeAtEntry` is set before switching to READ. That way the effect compares
            // against the report that was on screen at entry, not the one read afterwards.
            LabPage.MENU -> LabMenuPage(
                report = report,
                writeTest = writeTest,
                cardKeys = cardKeys,
                onOpenKeys = { page = LabPage.KEYS },
                onOpenRead = { scanTimeAtEntry = report?.scannedAtEpochMs; page = LabPage.READ },
                onOpenData = { page = LabPage.DATA }
            )

            // Key callbacks pass straight through; parsing, storage and removal by index happen in
            // the caller.
            LabPage.KEYS -> LabKeysPage(
                cardKeys = cardKeys,
                onImportKeys = onImportKeys,
                onImportKeysFromFile = onImportKeysFromFile,
                onRemoveCardKey = onRemoveCardKey,
                onClearCardKeys = onClearCardKeys,
            )

            // Enabling only raises the confirmation dialog, while disabling goes straight to the
            // caller. The switch shows `writeTest`, so it flips only after the caller updates that
            // value.
            LabPage.READ -> LabReadPage(
                report = report,
                writeTest = writeTest,
                error = error,
                onWriteTestChange = { enable ->
                    if (enable) confirmWrite = true else onWriteTestChange(false)
                },
                onOpenData = { page = LabPage.DATA }
            )

            // Clearing also resets `scanTimeAtEntry` together with the caller's clear. The DATA
            // page's own read entry stores the current timestamp again, as the menu entry does.
            LabPage.DATA -> LabDataPage(
                report = report,
                writeTest = writeTest,
                onClear = { onClear(); scanTimeAtEntry = null },
                onOpenRead = { scanTimeAtEntry = report?.scannedAtEpochMs; page = LabPage.READ }
            )
        }
    }

    // Only the confirm button calls `onWriteTestChange(true)`. Dismissing by the cancel button or
    // by tapping outside closes the dialog and leaves the flag unchanged.
    if (confirmWrite) {
        AlertDialog(
            onDismissRequest = { confirmWrite = false },
            confirmButton = {
                TextButton(onClick = {
                    onWriteTestChange(true)
                    confirmWrite = false
                }) { Text("开启写测试") }
            },
            dismissButton = {
                TextButton(onClick = { confirmWrite = false }) { Text("取消") }
            },
            title = { Text("开启写测试？") },
            text = {
                Text(
                    "写测试会对卡发起页编程与块抹除，改变卡上已有用户数据。\n" +
                        "实验室不自动写入，每次写操作前都会再弹一次命令门单独确认。"
                )
            },
            containerColor = paper
        )
    }
}

// ─── 主菜单：只露说明 + 状态 + 分页入口 ───

@Composable
private fun LabMenuPage(
    report: LabReport?,
    writeTest: Boolean,
    cardKeys: List<CardKeyStore.Entry>,
    onOpenKeys: () -> Unit,
    onOpenRead: () -> Unit,
    onOpenData: () -> Unit,
) {
    // This LazyColumn holds three fixed items in order: intro, entry rows and footnote. The
    // padding and 14 dp spacing match the other three pages.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { LabMenuIntro() }
        item {
            LabMenuItems(
                cardKeys = cardKeys,
                onOpenKeys = onOpenKeys,
                writeTest = writeTest,
                onOpenRead = onOpenRead,
                report = report,
                onOpenData = onOpenData,
            )
        }
        item { LabMenuFootnote() }
    }
}

/**
 * Dialog flags and the paste draft live inside this page, so they reset whenever the user leaves
 * KEYS.
 */
@Composable
private fun LabKeysPage(
    cardKeys: List<CardKeyStore.Entry>,
    onImportKeys: (String) -> Unit,
    onImportKeysFromFile: (Uri) -> Unit,
    onRemoveCardKey: (Int) -> Unit,
    onClearCardKeys: () -> Unit,
) {
    var showKeyPaste by remember { mutableStateOf(false) }
    // The draft survives a cancel and reopening the dialog; it is emptied only after an import.
    var keyPasteText by remember { mutableStateOf("") }
    // Guards the clear-all action behind a confirmation dialog.
    var showClearKeys by remember { mutableStateOf(false) }

    // 用系统文件选择器导入密钥文件；用户取消时 uri 为 null。
    val keyFilePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) onImportKeysFromFile(uri) }

    // The header item gets the file-picker launcher itself, plus callbacks that only raise this
    // page's dialogs.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            LabKeysHeader(
                keyFilePicker = keyFilePicker,
                cardKeys = cardKeys,
                onPasteKeys = { showKeyPaste = true },
                onRemoveCardKey = onRemoveCardKey,
                onClearKeys = { showClearKeys = true },
            )
        }
        item { LabKeysFootnote() }
    }

    // The pasted text is handed over unparsed; filtering separators and keeping 12-hex-digit keys
    // is left to `onImportKeys`. An empty draft is still passed on.
    if (showKeyPaste) {
        AlertDialog(
            onDismissRequest = { showKeyPaste = false },
            confirmButton = {
                TextButton(onClick = {
                    onImportKeys(keyPasteText)
                    keyPasteText = ""
                    showKeyPaste = false
                }) { Text("导入") }
            },
            dismissButton = {
                TextButton(onClick = { showKeyPaste = false }) { Text("取消") }
            },
            title = { Text("粘贴备用密钥") },
            text = {
                Column {
                    // The placeholder only demonstrates the format of space-separated hex keys; it
                    // is never imported.
                    OutlinedTextField(
                        value = keyPasteText,
                        onValueChange = { keyPasteText = it },
                        label = { Text("备用密钥") },
                        placeholder = { Text("ABCDEFFEDCBA 553AC932E31F") },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "支持空格、冒号与短横线分隔；只保留 12 位十六进制的 6 字节密钥。",
                        style = MaterialTheme.typography.bodySmall,
                        color = mist
                    )
                }
            },
            containerColor = paper
        )
    }

    // The key count in the message is read from `cardKeys` at composition, so it reflects the list
    // at the moment the dialog is shown.
    if (showClearKeys) {
        AlertDialog(
            onDismissRequest = { showClearKeys = false },
            confirmButton = {
                TextButton(onClick = {
                    onClearCardKeys()
                    showClearKeys = false
                }) { Text("全部清除") }
            },
            dismissButton = {
                TextButton(onClick = { showClearKeys = false }) { Text("取消") }
            },
            title = { Text("清除本机导入密钥？") },
            text = {
                Text(
                    "将删除本机导入的 ${cardKeys.size} 把密钥，读卡时只剩内置公开密钥。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkSecondary
                )
            },
            containerColor = paper
        )
    }
}

// ─── 读卡操作：状态/错误、写测试开关，有报告时给出跳到「基本数据」的入口 ───

@Composable
private fun LabReadPage(
    report: LabReport?,
    writeTest: Boolean,
    error: String?,
    onWriteTestChange: (Boolean) -> Unit,
    onOpenData: () -> Unit,
) {
    // The status and write-test items are always present; the result item with its link to DATA
    // appears only once a report exists.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { LabReadStatusItem(error) }
        item { LabWriteTestItem(writeTest, onWriteTestChange) }
        if (report != null) {
            item { LabReadResultItem(report, onOpenData) }
        }
    }
}

// ─── 基本数据：读卡报告各 section + 警告 ───

@Composable
private fun LabDataPage(
    report: LabReport?,
    writeTest: Boolean,
    onClear: () -> Unit,
    onOpenRead: () -> Unit,
) {
    // Uses the same padding and spacing as the other pages, so switching pages keeps the layout
    // stable.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // With no report, only the empty state appears, and its button enters READ through the
        // same timestamp-recording path as the menu.
        if (report == null) {
            // 还没读卡：空态 + 直达「读卡操作」的入口
            item { LabEmptyDataItem(onOpenRead) }
        } else {
            item {
                // The header receives `writeTest` and the clear callback, which also resets the
                // entry timestamp in `LabScreen`.
                LabDataHeader(report, writeTest, onClear)
            }

            // 每个 section 一项
            for (section in report.sections) {
                // Each section becomes its own lazy item, in the order of `report.sections`.
                item { LabSectionItem(section) }
            }
            // The warnings item is added only when at least one warning exists, so a clean report
            // ends with its last section.
            if (report.warnings.isNotEmpty()) {
                item { LabWarningsItem(report) }
            }
        }
    }
}

// ─── 分页内容 ───

@Composable
private fun LabMenuIntro() {
    Text(
        "深度探测会读出卡片可读的扇区、页与文件，供排查与研究；报告只留在本机。",
        style = MaterialTheme.typography.bodyMedium,
        color = inkSecondary
    )
}

/** 三个分页入口，每行带当前状态。 */
@Composable
private fun LabMenuItems(
    cardKeys: List<CardKeyStore.Entry>,
    onOpenKeys: () -> Unit,
    writeTest: Boolean,
    onOpenRead: () -> Unit,
    report: LabReport?,
    onOpenData: () -> Unit,
) {
    Panel(padding = 6.dp) {
        LabNavRow(LabPage.KEYS.title, "本机导入 ${cardKeys.size} 把，另有内置公开密钥", "管理", onOpenKeys)
        LabDivider()
        LabNavRow(LabPage.READ.title, if (writeTest) "写测试已开启" else "只读探测", "进入", onOpenRead)
        LabDivider()
        LabNavRow(
            LabPage.DATA.title,
            report?.let { "${it.tech} · ${Hex.prettyDateTime(it.scannedAtEpochMs) ?: ""}" } ?: "还没有探测结果",
            "查看",
            onOpenData
        )
    }
}

@Composable
private fun LabMenuFootnote() {
    Text(
        "报告包含尾块与可能的写入测试记录，导出或复制后请勿公开分享。",
        style = MaterialTheme.typography.bodySmall,
        color = mist
    )
}

/** 密钥页主体：文件导入、粘贴、逐把删除与全部清除（后两者的弹窗由调用方负责）。 */
@Composable
private fun LabKeysHeader(
    keyFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    cardKeys: List<CardKeyStore.Entry>,
    onPasteKeys: () -> Unit,
    onRemoveCardKey: (Int) -> Unit,
    onClearKeys: () -> Unit,
) {
    Panel(padding = 6.dp) {
        LabNavRow("从文件导入", "txt / csv 均可，每行一把 12 位十六进制密钥，可带标签", "选择") {
            keyFilePicker.launch(arrayOf("*/*"))
        }
        LabDivider()
        LabNavRow("粘贴密钥", "例如 A0A1A2A3A4A5 宿舍门禁", "粘贴", onPasteKeys)
        // The index is the row's position in cardKeys, which is the order removal expects.
        cardKeys.forEachIndexed { index, key ->
            LabDivider()
            LabKeyRow(key.label, maskKey(key.hex)) { onRemoveCardKey(index) }
        }
        if (cardKeys.isNotEmpty()) {
            LabDivider()
            LabNavRow("全部清除", "已导入 ${cardKeys.size} / 32 把", "清除", onClearKeys)
        }
    }
}

@Composable
private fun LabKeysFootnote() {
    LabHint("本机密钥", "只保存在本机，读卡与深度探测时与内置公开密钥一起尝试。")
}

@Composable
private fun LabReadStatusItem(error: String?) {
    Panel {
        if (error != null) {
            Text(error, style = MaterialTheme.typography.titleSmall, color = amber)
        } else {
            Text("把卡片贴近手机背面，开始深度探测", style = MaterialTheme.typography.titleSmall, color = ink)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "覆盖 ISO-DEP、MIFARE Classic、Ultralight/NTAG 与 FeliCa；其他卡只读取 UID 与技术列表。",
            style = MaterialTheme.typography.bodySmall,
            color = mist
        )
    }
}

/** 写测试开关；开启由调用方先弹确认。 */
@Composable
private fun LabWriteTestItem(writeTest: Boolean, onWriteTestChange: (Boolean) -> Unit) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("写测试", style = MaterialTheme.typography.titleSmall, color = ink)
                Spacer(Modifier.height(2.dp))
                Text("写入后立即恢复原值，用于确认哪些块可写", style = MaterialTheme.typography.bodySmall, color = mist)
            }
            Switch(checked = writeTest, onCheckedChange = onWriteTestChange)
        }
    }
}

@Composable
private fun LabReadResultItem(report: LabReport, onOpenData: () -> Unit) {
    Panel(padding = 6.dp) {
        LabNavRow(
            "最近一次探测",
            "${report.tech} · UID ${report.uid} · ${report.sections.size} 节",
            "查看",
            onOpenData
        )
    }
}

@Composable
private fun LabEmptyDataItem(onOpenRead: () -> Unit) {
    Panel(padding = 6.dp) {
        LabNavRow("还没有探测结果", "贴卡探测后，结果会显示在这里", LabPage.READ.title, onOpenRead)
    }
}

@Composable
private fun LabDataHeader(report: LabReport, writeTest: Boolean, onClear: () -> Unit) {
    Panel {
        LabField("UID", report.uid)
        LabField("技术", report.tech, mono = false)
        LabField("时间", Hex.prettyDateTime(report.scannedAtEpochMs) ?: report.scannedAtEpochMs.toString(), mono = false)
        if (report.elapsedMs > 0L) LabField("耗时", "${report.elapsedMs} ms", mono = false)
        if (writeTest) LabHint("写测试", "已开启，报告可能包含写入与恢复记录")
        TextButton(onClick = onClear, modifier = Modifier.heightIn(min = 44.dp)) { Text("清除报告") }
    }
}

@Composable
private fun LabSectionItem(section: LabSection) {
    Panel {
        Text(section.title, style = MaterialTheme.typography.titleSmall, color = ink)
        Spacer(Modifier.height(4.dp))
        // A line without a label is free text, printed on its own like toText() does.
        section.lines.forEach { line ->
            if (line.label.isBlank()) {
                Text(
                    line.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = inkSecondary,
                    fontFamily = if (line.mono) FontFamily.Monospace else null
                )
            } else {
                LabField(line.label, line.value, line.mono)
            }
        }
    }
}

@Composable
private fun LabWarningsItem(report: LabReport) {
    Panel {
        Text("提醒", style = MaterialTheme.typography.titleSmall, color = amber)
        report.warnings.forEach {
            Spacer(Modifier.height(4.dp))
            Text("· $it", style = MaterialTheme.typography.bodySmall, color = inkSecondary)
        }
    }
}

// ─── 通用视觉片段 ───

/** 导航入口式行：带副说明 + 右侧标签。 */
@Composable
private fun LabNavRow(title: String, detail: String, trailing: String, onClick: () -> Unit) {
    // `clip` comes before `clickable`, so the ripple stays inside the rounded corners. Padding
    // comes after, so the whole padded area responds to taps, and the 64 dp minimum keeps the
    // touch target tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `weight(1f)` lets the two text lines take the remaining width, keeping the trailing
        // label pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = ink)
            Spacer(Modifier.height(2.dp))
            Text(detail, style = MaterialTheme.typography.bodySmall, color = mist)
        }
        Spacer(Modifier.width(10.dp))
        Text(trailing, style = MaterialTheme.typography.labelLarge, color = pine)
    }
}

/** 单把导入密钥的行：标签 + 掩码 hex + 删除按钮。 */
@Composable
private fun LabKeyRow(label: String, maskedHex: String, onRemove: () -> Unit) {
    // The row itself is not clickable; only the trailing button calls `onRemove`.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall, color = ink)
            Spacer(Modifier.height(2.dp))
            Text(maskedHex, style = MaterialTheme.typography.bodySmall, color = mist)
        }
        // Removal happens immediately, with no confirmation, unlike clear-all.
        TextButton(onClick = onRemove) { Text("删除") }
    }
}

@Composable
private fun LabHint(title: String, detail: String) {
    // The first padding is an outer margin outside the tinted background. The second padding,
    // applied after `clip` and `background`, is inner spacing within it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(pineSoft.copy(alpha = 0.5f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A fixed 96 dp title column keeps the detail text of consecutive hints aligned at the
        // same x position.
        Text(
            title,
            modifier = Modifier.width(96.dp),
            style = MaterialTheme.typography.labelSmall,
            color = pine
        )
        Text(detail, style = MaterialTheme.typography.bodySmall, color = inkSecondary)
    }
}

@Composable
private fun LabField(label: String, value: String, mono: Boolean = true) {
    // `mono` defaults to true, so values render in monospace unless a caller opts out. A null
    // `fontFamily` keeps the style's own family.
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = mist)
        Spacer(Modifier.height(2.dp))
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            color = ink,
            fontFamily = if (mono) FontFamily.Monospace else null
        )
    }
}

@Composable
private fun LabDivider() {
    // A 1 dp `hairline` bar, inset 10 dp on each side to line up with the horizontal padding of
    // the rows.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .height(1.dp)
            .background(hairline)
    )
}

/**
 * Inputs of 8 characters or fewer collapse to "****". Longer ones keep the first 4 and last 2
 * characters, e.g. "0123456789AB" becomes "0123 ···· AB".
 */
internal fun maskKey(hex: String): String =
    if (hex.length <= 8) "****" else "${hex.take(4)} ···· ${hex.takeLast(2)}"
