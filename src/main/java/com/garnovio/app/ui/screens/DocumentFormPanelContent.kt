/*
 * Renders the number, birth date and expiry fields plus an optional error line, all backed by
 * states the caller owns. Each field's change handler cleans the raw input before storing it and
 * then clears the shared error, so a message set by other code vanishes on the user's next edit.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.theme.amber
import java.util.Locale

@Composable
internal fun ColumnScope.DocumentFormPanelContent(
    numberState: MutableState<String>,
    errorState: MutableState<String?>,
    birthState: MutableState<String>,
    expiryState: MutableState<String>,
) {
    DocumentField(
        numberState.value,
        { raw ->
            // Upper-case letters and digits only, at most 9 characters
            numberState.value = raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(9)
            errorState.value = null
        },
        "\u8bc1\u4ef6\u53f7\u7801",
        "\u673a\u8bfb\u533a\u4e2d\u7684\u53f7\u7801\uff0c\u5982 E12345678",
        KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii),
    )
    DocumentField(
        birthState.value,
        {
            // Only digits are kept, capped at eight, so pasting 1990-05-17 stores 19900517; the
            // dashes are left to the DateMask argument.
            birthState.value = it.filter { c -> c.isDigit() }.take(8)
            errorState.value = null
        },
        "\u51fa\u751f\u65e5\u671f",
        "YYYY-MM-DD",
        KeyboardOptions(keyboardType = KeyboardType.Number),
        DateMask,
    )
    DocumentField(
        expiryState.value,
        {
            // Same digit rule as the birth date, and the error is cleared here too.
            expiryState.value = it.filter { c -> c.isDigit() }.take(8)
            errorState.value = null
        },
        "\u6709\u6548\u671f\u81f3",
        "YYYY-MM-DD",
        KeyboardOptions(keyboardType = KeyboardType.Number),
        DateMask,
    )
    // Drawn only while the error is non-null, so it disappears after any field change.
    errorState.value?.let { error ->
        Text(
            error,
            style = MaterialTheme.typography.bodySmall,
            color = amber,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
