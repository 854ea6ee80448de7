/*
 * Shows the document kind grid in a lazy list item, writing each picked kind back into the shared
 * state.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garnovio.app.model.DocumentKind

@Composable
internal fun LazyItemScope.DocumentFormKindItem(
    kindState: MutableState<DocumentKind>,
) {
    DocumentKindGrid(kindState.value, { kindState.value = it })
}
