/*
 * Supplies the about panel body as a composable lambda on ColumnScope, so the caller's Column does
 * the vertical stacking. A header Row pairs the brand mark with the app name, tagline and version
 * tags. A description and a wrapping row of protocol tags follow, and each tag row is filled from
 * the content lambda of AboutVersionTags or AboutProtocolTags.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.components.BrandMark
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary

internal object AboutPanelContent {
    // Content of the about panel: brand header, description and protocol tags
    @OptIn(ExperimentalLayoutApi::class)
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // CenterVertically in the Row centres this 64 dp mark against the stacked text column,
            // and the 14 dp spacer keeps the text off it.
            BrandMark(64.dp)
            Spacer(modifier = Modifier.width(14.dp))
            Column {
                Text("卡阅", color = ink, style = MaterialTheme.typography.headlineSmall)
                Spacer(modifier = Modifier.height(3.dp))
                Text("离线读卡 · 只读 · 数据留在本机", color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(6.dp))
                // FlowRow wraps the version tags onto new lines when the column is too narrow,
                // with 6 dp between tags and 4 dp between lines.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = AboutVersionTags.content
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text("把交通卡、银行卡或电子证件贴近手机，读出卡里的公开信息：发卡机构、余额、最近交易与证件资料。", color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(14.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = AboutProtocolTags.content
        )
    }
}
