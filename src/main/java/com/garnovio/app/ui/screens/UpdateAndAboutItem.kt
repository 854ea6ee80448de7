/*
 * Wraps the update and about section in a Panel with 8 dp padding and passes every parameter
 * unchanged to UpdateAndAboutContent.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.garnovio.app.data.UpdateCheckResult
import com.garnovio.app.ui.components.Panel
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.UpdateAndAboutItem(
    onSupport: () -> Unit,
    updateScope: CoroutineScope,
    onAbout: () -> Unit,
    showUpdate: MutableState<Boolean>,
    updateChecking: MutableState<Boolean>,
    updateResult: MutableState<UpdateCheckResult?>,
    onCheckUpdate: suspend () -> UpdateCheckResult,
) {
    Panel(padding = 8.dp) {
        // The MutableState holders are passed as the same objects, so the caller sees any writes
        // the content makes to them.
        UpdateAndAboutContent(
            onSupport = onSupport,
            updateScope = updateScope,
            onAbout = onAbout,
            showUpdate = showUpdate,
            updateChecking = updateChecking,
            updateResult = updateResult,
            onCheckUpdate = onCheckUpdate,
        )
    }
}
