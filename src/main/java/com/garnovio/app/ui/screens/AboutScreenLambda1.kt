package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.garnovio.app.ui.components.MetaTag

/**
 * Kept as a stored lambda so it can be passed directly as FlowRow content.
 */
internal object AboutScreenLambda1 {
    // Version tag shown under the app name
    val lambda1: @Composable FlowRowScope.() -> Unit = {
        MetaTag("版本 2.0.1 (21)")
    }
}
