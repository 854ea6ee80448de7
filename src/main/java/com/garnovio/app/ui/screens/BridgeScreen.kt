package com.garnovio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnovio.app.bridge.BridgeStatus
import com.garnovio.app.ui.components.ChipRow
import com.garnovio.app.ui.components.PrimaryButton
import com.garnovio.app.ui.components.SectionCard
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.Ink
import com.garnovio.app.ui.theme.InkSecondary
import com.garnovio.app.ui.theme.Mist
import com.garnovio.app.ui.theme.Pine
import com.garnovio.app.ui.theme.PineSoft
import com.garnovio.app.ui.theme.Vermilion
import kotlinx.coroutines.delay

/**
 * Renders the phone-to-computer bridge from the caller's BridgeStatus. Starting and stopping
 * happen only through onStart and onStop; this screen keeps only the transient "copied" hint.
 */
@Composable
fun BridgeScreen(
    status: BridgeStatus,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // The effect below is keyed on this flag. Tapping copy again while it is already true changes
    // no state, so the timer is not restarted and the hint still clears 1600 ms after the first
    // tap.
    var copied by remember { mutableStateOf(false) }
    // Reset the "copied" hint after a short delay
    LaunchedEffect(copied) { if (copied) { delay(1600); copied = false } }

    // Only the first listed address is used. The same entry is shown as the URL further down, so
    // the copied text and the visible address agree.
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
                Text("让电脑自动识别你手机里的微信读书内容。微信读书不能复制正文，所以本应用通过「无障碍服务」" +
                    "读取屏幕文字，在手机本地还原划线，再通过局域网自动发给电脑上的导入页。",
                    style = MaterialTheme.typography.bodyMedium, color = InkSecondary)
            }

            item {
                SectionCard(title = "配对信息") {
                    // Pairing details depend on a live port and token, so they appear only while
                    // the service is running. Until then, only the start button is shown.
                    if (!status.running) {
                        PrimaryButton(text = "启动桥接（开启本地服务）", onClick = onStart)
                    } else {
                        Text("本地服务运行中 · 端口 ${status.port}",
                            style = MaterialTheme.typography.bodyMedium, color = Pine)
                        Spacer(Modifier.height(12.dp))
                        // 配对码
                        Text("配对码", style = MaterialTheme.typography.labelMedium, color = Mist)
                        Spacer(Modifier.height(4.dp))
                        Box(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(PineSoft)
                                .padding(14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(status.token, style = MaterialTheme.typography.headlineMedium,
                                color = Pine, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(12.dp))
                        Text("电脑需和手机在同一 Wi-Fi。在电脑浏览器打开「导入」页的「手机读卡桥接」，按下面地址连接：",
                            style = MaterialTheme.typography.bodySmall, color = InkSecondary)
                        Spacer(Modifier.height(8.dp))
                        // When this is null, a hint to join Wi-Fi replaces the URL. The copy chip
                        // stays available even then.
                        val address = status.addresses.firstOrNull()
                        if (address != null) {
                            SelectionContainer {
                                Text("http://$address:${status.port}",
                                    style = MaterialTheme.typography.titleSmall, color = Ink)
                            }
                        } else {
                            Text("未检测到局域网 IP，请连接 Wi-Fi 后重新启动。",
                                style = MaterialTheme.typography.bodySmall, color = Vermilion)
                        }
                        Spacer(Modifier.height(10.dp))
                        // Chip order must match the indices in onSelect below: 0 copies, 1 stops.
                        ChipRow(
                            items = listOf(if (copied) "已复制 ✓" else "复制配对信息", "停止"),
                            selected = -1,
                            onSelect = { i ->
                                when (i) {
                                    0 -> { clipboard.setText(AnnotatedString(pairingText)); copied = true }
                                    1 -> onStop()
                                }
                            },
                        )
                    }
                }
            }

            // The last-transfer card appears only after a transfer has recorded a title.
            if (status.lastTitle != null) {
                item {
                    SectionCard(title = "最近一次传输") {
                        Text("《${status.lastTitle}》 · ${status.lastHighlights} 条划线",
                            style = MaterialTheme.typography.bodyMedium, color = InkSecondary)
                    }
                }
            }

            item {
                SectionCard(title = "使用步骤") {
                    StepRow("1", "启动桥接", "上方点「启动桥接」，记下配对码与地址。")
                    StepRow("2", "开启无障碍服务", "在「设置」里启用「超级读卡阅读器」无障碍服务（首次需要）。")
                    StepRow("3", "打开微信读书", "进入一本蓝色划线的书籍详情页。")
                    StepRow("4", "电脑扫码/填码", "电脑导入页输入配对码与手机地址，自动连接。")
                }
            }

            item {
                SectionCard(title = "权限要求") {
                    Bullet("无障碍服务（必须）：读取屏幕文字还原划线。")
                    Bullet("通知：运行时关键中途提醒与完成提示。")
                    Bullet("ACCESS_WIFI_STATE：等待 Wi-Fi 就绪监听本地端口（无须查询网络状态）。")
                    Bullet("完全后台运行电池优化权限：保证电脑在局域网侧发送时本地服务不被系统中止（设置 → 应用信息 → 耗电管理 → 无限制）。")
                }
            }

            item {
                SectionCard(title = "无障碍服务只读屏幕") {
                    Bullet("仅点击屏幕上微信的展开 / 收起控件，不输入、不写入、不存储个人信息。")
                    Bullet("划线文字只经局域网传到你自己的电脑，本应用不上传任何数据到公网。")
                }
            }
        }
    }
}

/**
 * One numbered step: a round badge holding the number, with the title and detail stacked beside
 * it.
 */
@Composable
private fun StepRow(number: String, title: String, detail: String) {
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 26 dp circle fits one or two short characters.
        Box(
            modifier = Modifier.size(26.dp).clip(CircleShape).background(PineSoft),
            contentAlignment = Alignment.Center,
        ) { Text(number, style = MaterialTheme.typography.labelLarge, color = Pine) }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall, color = Ink)
            Spacer(Modifier.height(2.dp))
            Text(detail, style = MaterialTheme.typography.bodySmall, color = Mist)
        }
    }
}

/**
 * One list line with a dot marker. Top alignment keeps the dot on the first line when the text
 * wraps.
 */
@Composable
private fun Bullet(text: String) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text("·", style = MaterialTheme.typography.bodyMedium, color = Pine)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = InkSecondary)
    }
}
