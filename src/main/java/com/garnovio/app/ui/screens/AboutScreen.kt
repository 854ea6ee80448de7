package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.pine

@Composable
fun AboutScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        SimpleTopBar(title = "关于卡阅", onBack = onBack)

        // As the last child of the Column, fillMaxSize takes only the height left below the top
        // bar, so the bar stays fixed while the list scrolls.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text(
                    text = "卡阅",
                    style = MaterialTheme.typography.headlineSmall,
                    color = pine,
                )
            }
            item {
                Text(
                    text = "用卡片的方式阅读。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkSecondary,
                )
            }
            // Both principle rows share one list item so they use the tighter 10dp gap between
            // them rather than the list's 14dp spacing.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrincipleRow("专注", "只呈现正文，不打扰阅读。")
                    PrincipleRow("简洁", "界面只保留阅读所需的内容。")
                }
            }
            item {
                Text(
                    text = "感谢使用。",
                    style = MaterialTheme.typography.bodySmall,
                    color = inkSecondary,
                )
            }
        }
    }
}

// ====================================================================
// 区块实现
// ====================================================================

@Composable
private fun PrincipleRow(title: String, detail: String) {
    // The title gets a fixed 56dp width so the detail texts of every principle row start at the
    // same x and line up as a column.
    Row {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = pine,
            modifier = Modifier.width(56.dp)
        )
        // weight is the RowScope modifier, so the detail takes whatever width the fixed title
        // column leaves and wraps inside it instead of pushing past the screen edge.
        Text(
            text = detail,
            style = MaterialTheme.typography.bodySmall,
            color = inkSecondary,
            modifier = Modifier.weight(1f)
        )
    }
}
