/*
 * Shows a full-screen about page: a fixed top bar with a back action above a scrolling list
 * holding one panel filled from AboutPanelContent.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.SimpleTopBar

/**
 * onBack is only passed to the top bar; the screen keeps no state of its own.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The Column keeps the bar in place while only the list below it scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        SimpleTopBar(title = "关于卡阅", onBack = onBack)

        // The 14dp spacing only applies between items, so it has no effect while the list has one
        // item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Brand header, version, description and the supported protocols.
            item { Panel(content = AboutPanelContent.content) }
        }
    }
}
