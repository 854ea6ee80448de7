/*
 * Shared Compose building blocks for screens: a top bar with a back button and caller actions, a
 * rounded paper panel, and titled or collapsible panels built on it. SectionCard and
 * AccordionPanel both draw through Panel, so the corner radius, fill and border are set in one
 * place. AccordionPanel asks Panel for zero padding and applies its own insets, so its clickable
 * header row reaches the panel's edges. All colors come from the theme's ink, mist, paper, pine
 * and hairline values.
 */
package com.garnovio.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine

/** 顶栏：返回按钮、单行标题，右侧放调用方的操作按钮。 */
@Composable
fun SimpleTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The bar is at least 56 dp tall even with a small title, and 4 dp of horizontal padding keeps
    // the icon buttons near the screen edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 48 dp keeps the back button a full touch target.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ink)
        }
        // weight(1f) gives the title all width left after the back button and actions, so the
        // actions stay at the right edge. A long title is cut to one line with an ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = ink,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Actions run in the Row's scope after the title, so callers can use RowScope modifiers
        // and their buttons line up vertically centred.
        actions()
    }
}

/** 圆角纸面卡片，内容按列排布；padding 是内边距，传 0.dp 时由内容自己留边。 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is added after the caller's modifier, so every panel spans its parent's width
    // whatever the caller passes.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = paper,
        border = BorderStroke(1.dp, hairline),
    ) {
        // The padding applies inside the border, between the surface edge and the content.
        Column(Modifier.padding(padding), content = content)
    }
}

/** 面板内的小节标题：标题一行，说明一行。 */
@Composable
fun SectionHeader(title: String, subtitle: String) {
    Column {
        Text(title, color = ink, style = MaterialTheme.typography.titleMedium)
        // A 2 dp gap separates the title from its subtitle line.
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = mist, style = MaterialTheme.typography.bodySmall)
    }
}

/** 带标题的面板，标题下直接接内容。 */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // SectionCard uses Panel's default 16 dp inner padding and puts 10 dp between the title and
    // the content.
    Panel {
        Text(title, color = ink, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * 可折叠面板：点标题行展开或收起。收起时内容不参与组合，
 * 所以很长的原始数据只在用户打开后才绘制。
 */
@Composable
fun AccordionPanel(
    title: String,
    subtitle: String,
    initiallyExpanded: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the open state across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    // Zero panel padding lets the clickable header, and its ripple, cover the full panel width.
    Panel(padding = 0.dp) {
        // clickable comes before the padding, so the whole padded row, at least 56 dp tall, takes
        // the tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .heightIn(min = 56.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = ink, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = mist, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(10.dp))
            // The right-hand label shows the action a tap will take, "收起" when open and "展开" when
            // closed.
            Text(if (expanded) "收起" else "展开", color = pine, style = MaterialTheme.typography.labelLarge)
        }
        if (expanded) {
            // The content has no top inset because the header row above already ends with 12 dp of
            // padding.
            Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), content = content)
        }
    }
}
