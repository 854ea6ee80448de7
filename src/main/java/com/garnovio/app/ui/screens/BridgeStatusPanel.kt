/*
 * Renders the bridge status section of a column: a coloured dot and one status line derived from
 * BridgeStatus, followed by either connection details with copy and stop buttons while running, or
 * an explanation and a start button otherwise. The caller owns all of the state. This panel only
 * reads status, only ever sets the caller's copied flag to true, and hands starting and stopping
 * back through onStart and onStop. The text placed on the clipboard is pairingText, which is
 * passed in separately from status.token.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnovio.app.bridge.BridgeStatus
import com.garnovio.app.ui.components.SectionHeader
import com.garnovio.app.ui.theme.amber
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine

@Composable
internal fun ColumnScope.BridgeStatusPanel(
    status: BridgeStatus,
    pairingText: String,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    SectionHeader(
        title = "桥接状态",
        subtitle = "只在打开本页且应用位于前台时监听",
    )
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Branches are checked in order, so an error wins over everything else. A running bridge
        // that is also waiting or reading shows amber, not pine, and pine appears only when
        // running with no activity.
        val dotColor = when {
            status.error != null -> amber
            status.waiting || status.reading -> amber
            status.running -> pine
            else -> hairline
        }
        Box(Modifier.size(9.dp).clip(CircleShape).background(dotColor))
        Spacer(Modifier.width(8.dp))
        // A non-null error replaces the state message entirely. Reading is tested before waiting,
        // so when both flags are true the reading message is shown.
        Text(
            text = status.error
                ?: when {
                    status.reading -> "正在读取卡片…"
                    status.waiting -> "电脑正在等待，请把卡片贴近手机"
                    status.running -> "正在监听，等待电脑连接"
                    else -> "未开启"
                },
            color = if (status.error != null) amber else ink,
            style = MaterialTheme.typography.titleSmall,
        )
    }

    // The address, pairing code and controls appear only while running. Otherwise the start branch
    // below is shown.
    if (status.running) {
        Spacer(Modifier.height(14.dp))
        Text("连接地址", style = MaterialTheme.typography.labelSmall, color = mist)
        Spacer(Modifier.height(4.dp))
        // With no addresses there is nothing to connect to, so a warning asking the user to join
        // Wi-Fi or the computer's hotspot replaces the URL list.
        if (status.addresses.isEmpty()) {
            Text(
                text = "未发现局域网地址，请先连接 Wi-Fi 或电脑的手机热点。",
                color = amber,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            status.addresses.forEach { host ->
                Text(
                    "http://$host:${status.port}",
                    color = ink,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("配对码", style = MaterialTheme.typography.labelSmall, color = mist)
        Spacer(Modifier.height(4.dp))
        Text(
            status.token,
            color = pine,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The click lambda is remembered with pairingText and clipboard as keys, so it is
            // rebuilt whenever either of them changes.
            Button(
                onClick = remember(pairingText, clipboard) {
                    {
                        // Repeats the enabled check, so a blank pairing text is never copied and
                        // never marks the flag as copied.
                        if (pairingText.isNotBlank()) {
                            clipboard.setText(AnnotatedString(pairingText))
                            copied.value = true
                        }
                    }
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                enabled = pairingText.isNotBlank(),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = pine, contentColor = paper),
            ) {
                // Reading copied.value here makes the label switch to "copied" after a click.
                // Nothing in this panel sets the flag back to false.
                Text(if (copied.value) "已复制" else "复制")
            }
            OutlinedButton(
                onClick = onStop,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("停止", color = ink)
            }
        }
        // The request counter stays hidden until at least one request has been served.
        if (status.served > 0) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "已处理 ${status.served} 次请求",
                color = mist,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else {
        Spacer(Modifier.height(10.dp))
        // The port range in this message is fixed text. This code does not derive it from
        // status.port.
        Text(
            text = "开启后会生成一次性配对码，并监听 8848–8857 中的空闲端口。停止桥接或离开本页即关闭监听。",
            color = mist,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(containerColor = pine, contentColor = paper),
        ) {
            Text("开始")
        }
    }
}
