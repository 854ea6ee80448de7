/*
 * Adds one collapsed accordion panel for a single ReadReport to a lazy list. The subtitle
 * summarises the report's tech and its file and log counts, and the panel body lists the report's
 * raw files and then its command/response log entries. Each list is capped at a fixed number of
 * entries, and a notice gives the full count when entries are hidden.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.garnovio.app.model.ReadReport
import com.garnovio.app.ui.components.AccordionPanel
import com.garnovio.app.ui.theme.inset
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.pine

/**
 * 报告详情中的“原始文件与 APDU”手风琴。
 */
class RawDataPanelItem(
    private val report: ReadReport
) {
    /**
     * Item is an extension on LazyItemScope, so it can only be called from inside a lazy list item
     * block; the report is fixed at construction, so showing another report needs a new instance.
     */
    @Composable
    fun LazyItemScope.Item() {
        AccordionPanel(
            title = "原始文件与 APDU",
            subtitle = buildString {
                // The tech text and its separator are skipped when tech is blank; e.g. tech
                // "IsoDep", 3 files and 12 logs give "IsoDep · 3 个文件 · 12 条指令 · 点击展开", while blank
                // tech starts the subtitle at the file count.
                if (report.tech.isNotBlank()) append(report.tech).append(" · ")
                append("${report.rawFiles.size} 个文件 · ${report.logs.size} 条指令 · 点击展开")
            },
            initiallyExpanded = false
        ) {
            RawDataPanelContent()
        }
    }

    @Composable
    private fun ColumnScope.RawDataPanelContent() {
        // The empty message appears only when both lists are empty; if either has entries, only
        // the sections below render.
        if (report.rawFiles.isEmpty() && report.logs.isEmpty()) {
            EmptyText("历史记录不保存原始 APDU。")
        }
        if (report.rawFiles.isNotEmpty()) {
            Text("卡内文件", color = ink, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // take(24) returns the whole list when it is shorter, so the cap only matters for long
            // reports, and list order is kept.
            report.rawFiles.take(24).forEach { rawFile ->
                RawFileBlock(rawFile)
                Spacer(Modifier.height(8.dp))
            }
            // e.g. 30 files draw 24 blocks, and this notice reports 30.
            if (report.rawFiles.size > 24) {
                Text(
                    "仅显示前 24 个文件，共 ${report.rawFiles.size} 个。",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (report.logs.isNotEmpty()) {
            // This extra gap separates the log section from the file section, but it is also added
            // when there are no files.
            Spacer(Modifier.height(10.dp))
            Text("APDU 指令", color = ink, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Logs are capped at 40 in list order, and each is drawn as a rounded inset card.
            report.logs.take(40).forEach { log ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(inset)
                        .padding(10.dp)
                ) {
                    // The note line is drawn only for a non-null note with visible text;
                    // whitespace-only notes are dropped.
                    log.note?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = inkSecondary, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.height(4.dp))
                    }
                    // The arrows mark direction, → for the command and ← for its response, and
                    // both use a monospace font so the characters line up.
                    Text(
                        "→ ${log.command}",
                        color = pine,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        "← ${log.response}",
                        color = inkSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
            // e.g. 55 logs show 40 cards, and this notice reports 55.
            if (report.logs.size > 40) {
                Text(
                    "仅显示前 40 条指令，共 ${report.logs.size} 条。",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
