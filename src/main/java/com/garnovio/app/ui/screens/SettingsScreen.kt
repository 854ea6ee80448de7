package com.garnovio.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garnovio.app.BuildConfig
import com.garnovio.app.data.SourceStatus
import com.garnovio.app.data.ThemeMode
import com.garnovio.app.data.ThemeStyle
import com.garnovio.app.data.UpdateCheckResult
import com.garnovio.app.protocol.CardKeyStore
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.SectionHeader
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.amber
import com.garnovio.app.ui.theme.appPalette
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置页：外观、本机数据、本机密钥、实验室入口，以及检查更新、关于与支持。
 * 状态都由调用方持有；这里只保存对话框开关和手动检查更新的结果。
 */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    themeStyle: ThemeStyle,
    autoSaveHistory: Boolean,
    historyCount: Int,
    ledgerCardCount: Int,
    cardKeys: List<CardKeyStore.Entry>,
    onBack: () -> Unit,
    onThemeMode: (ThemeMode) -> Unit,
    onThemeStyle: (ThemeStyle) -> Unit,
    onAutoSave: (Boolean) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSaved: () -> Unit,
    onImportKeyText: (String) -> Unit,
    onImportKeyFile: (Uri) -> Unit,
    onCheckUpdate: suspend () -> UpdateCheckResult,
    onRemoveCardKey: (Int) -> Unit,
    onClearKeys: () -> Unit,
    onClearLedger: () -> Unit,
    onAbout: () -> Unit,
    onSupport: () -> Unit,
    onOpenLab: () -> Unit,
) {
    val showThemePicker = remember { mutableStateOf(false) }
    val showKeyPaste = remember { mutableStateOf(false) }
    val showClearKeys = remember { mutableStateOf(false) }
    val showClearLedger = remember { mutableStateOf(false) }
    // The manual update check runs in this screen's scope, so leaving Settings cancels it.
    val updateScope = rememberCoroutineScope()
    val showUpdate = remember { mutableStateOf(false) }
    val updateChecking = remember { mutableStateOf(false) }
    val updateResult = remember { mutableStateOf<UpdateCheckResult?>(null) }

    // A cancelled picker gives a null uri, which imports nothing.
    val keyFilePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) onImportKeyFile(uri) }

    Column(Modifier.fillMaxSize()) {
        SimpleTopBar("设置", onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Panel {
                    ThemeSettingsContent(themeStyle, showThemePicker, themeMode, onThemeMode)
                }
            }
            item {
                Panel {
                    SectionHeader("本机数据", "读取记录、卡包与交易累计只保存在本机")
                    Spacer(Modifier.height(6.dp))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("自动保存读取记录", color = ink, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(2.dp))
                            Text("每次读卡后写入读取记录", color = mist, style = MaterialTheme.typography.bodySmall)
                        }
                        Switch(checked = autoSaveHistory, onCheckedChange = onAutoSave)
                    }
                    Divider()
                    SettingRow("读取记录", "共 $historyCount 条", onOpenHistory, "查看")
                    Divider()
                    SettingRow("我的卡包", "保存的卡片与证件", onOpenSaved, "打开")
                    Divider()
                    SettingRow(
                        "交易累计",
                        "已累计 $ledgerCardCount 张卡的交易",
                        { showClearLedger.value = true },
                        "清空",
                    )
                }
            }
            item {
                MifareKeysItem(keyFilePicker, cardKeys, showKeyPaste, onRemoveCardKey, showClearKeys)
            }
            item {
                Panel(padding = 8.dp) {
                    SettingRow("卡阅实验室", "深度探测与写入测试", onOpenLab, "进入")
                }
            }
            item {
                UpdateAndAboutItem(onSupport, updateScope, onAbout, showUpdate, updateChecking, updateResult, onCheckUpdate)
            }
        }
    }

    if (showThemePicker.value) {
        ThemeStylePickerDialog(
            current = themeStyle,
            onPick = { onThemeStyle(it) },
            onDismiss = { showThemePicker.value = false },
        )
    }
    if (showKeyPaste.value) {
        KeyPasteDialog(
            onImport = { text -> onImportKeyText(text); showKeyPaste.value = false },
            onDismiss = { showKeyPaste.value = false },
        )
    }
    if (showClearKeys.value) {
        ConfirmDialog(
            title = "清除本机导入密钥？",
            text = "将删除本机导入的 ${cardKeys.size} 把密钥，读卡时只剩内置公开密钥。",
            confirmText = "全部清除",
            onConfirm = { onClearKeys(); showClearKeys.value = false },
            onDismiss = { showClearKeys.value = false },
        )
    }
    if (showClearLedger.value) {
        ConfirmDialog(
            title = "清空交易累计？",
            text = "将删除本机为 $ledgerCardCount 张卡累计的交易与备注，卡包里的卡片会保留。",
            confirmText = "清空",
            onConfirm = { onClearLedger(); showClearLedger.value = false },
            onDismiss = { showClearLedger.value = false },
        )
    }
}

/** 外观面板里的主题颜色行：当前风格的色块与名称，点击打开风格选择。 */
@Composable
internal fun ThemeSettingRow(style: ThemeStyle, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StyleSwatch(style)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("主题颜色", color = ink, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(2.dp))
            Text(
                listOf(style.display, style.tagline).filter { it.isNotBlank() }.joinToString(" · "),
                color = mist,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text("更换", color = pine, style = MaterialTheme.typography.labelLarge)
    }
}

/** 明暗模式的一个选项：单选按钮与模式名称，整行可点。 */
@Composable
internal fun ThemeOption(mode: ThemeMode, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(6.dp))
        Text(mode.display, color = ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 视觉风格选择：每种风格一行，选中即生效，完成后关闭。 */
@Composable
private fun ThemeStylePickerDialog(
    current: ThemeStyle,
    onPick: (ThemeStyle) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("主题颜色") },
        text = {
            Column {
                ThemeStyle.entries.forEach { style ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onPick(style) }
                            .heightIn(min = 56.dp)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StyleSwatch(style)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(style.display, color = ink, style = MaterialTheme.typography.titleSmall)
                            Text(style.tagline, color = mist, style = MaterialTheme.typography.bodySmall)
                        }
                        RadioButton(selected = style == current, onClick = { onPick(style) })
                    }
                }
            }
        },
        containerColor = paper,
    )
}

// Three dots from the style's light palette, so each style is recognisable by colour alone.
@Composable
private fun StyleSwatch(style: ThemeStyle) {
    val palette = appPalette(style, isDark = false)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf(palette.pineDeep, palette.pine, palette.pineSoft).forEach { color ->
            Box(Modifier.size(14.dp).clip(CircleShape).background(color))
        }
    }
}

/** 粘贴密钥：文字原样交给调用方解析。 */
@Composable
private fun KeyPasteDialog(onImport: (String) -> Unit, onDismiss: () -> Unit) {
    val text = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onImport(text.value) }) { Text("导入") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("粘贴密钥") },
        text = {
            Column {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text("密钥") },
                    placeholder = { Text("A0A1A2A3A4A5 宿舍门禁") },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "每行一把 12 位十六进制密钥，可带标签；支持空格、冒号与短横线分隔。",
                    style = MaterialTheme.typography.bodySmall,
                    color = mist,
                )
            }
        },
        containerColor = paper,
    )
}

@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(text, style = MaterialTheme.typography.bodyMedium, color = inkSecondary) },
        containerColor = paper,
    )
}

/**
 * 检查更新、关于与支持三行。检查经 [onCheckUpdate] 在 [updateScope] 里询问全部更新源，
 * 结束后弹出结果与各更新源的状态。
 */
@Composable
internal fun ColumnScope.UpdateAndAboutContent(
    onSupport: () -> Unit,
    updateScope: CoroutineScope,
    onAbout: () -> Unit,
    showUpdate: MutableState<Boolean>,
    updateChecking: MutableState<Boolean>,
    updateResult: MutableState<UpdateCheckResult?>,
    onCheckUpdate: suspend () -> UpdateCheckResult,
) {
    SettingRow(
        "检查更新",
        if (updateChecking.value) "正在询问更新源…"
        else "当前版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        {
            // A second tap while a check runs is ignored.
            if (!updateChecking.value) {
                updateChecking.value = true
                updateScope.launch {
                    val result = runCatching { onCheckUpdate() }
                        .getOrElse { UpdateCheckResult.Failed(emptyList()) }
                    updateResult.value = result
                    updateChecking.value = false
                    showUpdate.value = true
                }
            }
        },
        if (updateChecking.value) "检查中" else "检查",
    )
    Divider()
    SettingRow("关于卡阅", "版本、支持的卡片", onAbout, "查看")
    Divider()
    SettingRow("支持与隐私", "数据如何保存与处理", onSupport, "查看")

    val result = updateResult.value
    if (showUpdate.value && result != null) {
        UpdateResultDialog(result, onDismiss = { showUpdate.value = false })
    }
}

/** 手动检查的结果：有新版本时可下载，并列出每个更新源的状态。 */
@Composable
private fun UpdateResultDialog(result: UpdateCheckResult, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val (title, statuses) = when (result) {
        is UpdateCheckResult.Available -> "发现新版本 ${result.release.versionName}" to result.statuses
        is UpdateCheckResult.UpToDate -> "已是最新版本" to result.statuses
        is UpdateCheckResult.Failed -> "检查更新失败" to result.statuses
    }
    val release = (result as? UpdateCheckResult.Available)?.release
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (release != null) {
                TextButton(onClick = {
                    // Opening the link may fail when no app handles it; the dialog closes anyway.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)))
                    }
                    onDismiss()
                }) { Text("下载") }
            } else {
                TextButton(onClick = onDismiss) { Text("知道了") }
            }
        },
        dismissButton = if (release != null) {
            { TextButton(onClick = onDismiss) { Text("稍后") } }
        } else null,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (release != null) {
                    Text(
                        "${release.versionName} (${release.versionCode}) · 来源：${release.source.label}",
                        color = ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    release.notes.take(4).forEach { note ->
                        Text("· $note", color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                statuses.forEach { SourceStatusLine(it) }
            }
        },
        containerColor = paper,
    )
}

@Composable
private fun SourceStatusLine(status: SourceStatus) {
    Text(
        "${status.source.label}：${if (status.ok) "正常" else "失败"}" +
            status.detail.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
        color = if (status.ok) inkSecondary else amber,
        style = MaterialTheme.typography.bodySmall,
    )
}
