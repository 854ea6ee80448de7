/*
 * Builds a static support-and-privacy screen and the small text rows used to lay it out.
 * SupportScreen stacks a top bar, whose back action is the caller's onBack, above a scrolling list
 * of hard-coded entries. StandardRow puts a title over a detail line, CreditRow puts a name beside
 * its detail, and Bullet draws a dot before a line. Nothing here holds state.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.pine

@Composable
fun SupportScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        SimpleTopBar("支持与隐私", onBack)
        // The 14 dp spacedBy gap is added on top of each row's own 7 dp vertical padding. The 32
        // dp bottom padding keeps the last entry clear of the screen edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
                // Two StateBlock entries come first, followed by six StandardRow entries. Each is
                // its own item, so the list composes them lazily as they scroll into view.
                item { StateBlock("本地优先与可控的云端补足", "GarnoVio 以阅读器为核心：OPF / NCX / HTML 核心引擎来自 EPUBReader（Apache-2.0），扩展格式、品牌与界面由本项目开发；SGP 生成给简短但生动的氛围点击。") }
                item { StateBlock("设置入口", "在内置书架页点击右上角齿轮，即可打开高级设置。基础用户可以直接使用默认配置；AI 与同步为可选高级能力，不影响本地阅读。") }
                item { StandardRow("本地数据 / 分享", "后台、分享 / 导出时即时处理，不向本项目公共服务传底层文件。") }
                item { StandardRow("服务商配置", "API Key、Access Key 与 URL 保存在本机。") }
                item { StandardRow("设备扫描", "可选启用，仅用于发现同一局域网下的设备。") }
                item { StandardRow("权限", "按功能触发，可随时在系统中撤回。") }
                item { StandardRow("数据控制", "设置 → 高级 → AI/同步，可关闭功能、删除配置、同步后清理或导出。") }
                item { StandardRow("核心引擎", "Apache-2.0 组件，见底部 NOTICE 文件。") }
        }
    }
}

@Composable
fun StandardRow(title: String, detail: String) {
    Column(Modifier.padding(vertical = 7.dp)) {
        Text(title, color = ink, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(2.dp)); Text(detail, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun CreditRow(name: String, detail: String) {
    Row(Modifier.padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
        // Fixing the name column at 132 dp makes every row's detail start at the same offset.
        // weight(1f) gives the detail the rest of the width, so long text wraps instead of
        // overflowing.
        Text(name, color = ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(132.dp))
        Text(detail, color = inkSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}

@Composable private fun Bullet(text: String, color: Color = pine) {
    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The 7 dp top padding lowers the 5 dp dot beside the first text line, and Alignment.Top
        // keeps it there when the text wraps.
        Box(Modifier.padding(top = 7.dp).size(5.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(9.dp))
        Text(text, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
    }
}
