/*
 * Wraps the document form fields in a Panel with zero padding, handing the same four caller-owned
 * states straight through to DocumentFormPanelContent without reading or changing them.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.components.Panel

@Composable
internal fun LazyItemScope.DocumentFormPanelItem(
    numberState: MutableState<String>,
    errorState: MutableState<String?>,
    birthState: MutableState<String>,
    expiryState: MutableState<String>,
) {
    Panel(padding = 0.dp) {
        DocumentFormPanelContent(numberState, errorState, birthState, expiryState)
    }
}
