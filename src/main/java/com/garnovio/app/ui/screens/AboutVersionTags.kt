/*
 * Shows a single tag with the version name followed by the version code in parentheses, both read
 * from the generated BuildConfig.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.garnovio.app.BuildConfig
import com.garnovio.app.ui.components.MetaTag

internal object AboutVersionTags {
    // Version tag shown under the app name
    @OptIn(ExperimentalLayoutApi::class)
    val content: @Composable FlowRowScope.() -> Unit = {
        MetaTag("版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    }
}
