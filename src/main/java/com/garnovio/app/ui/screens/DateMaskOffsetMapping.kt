package com.garnovio.app.ui.screens

import androidx.compose.ui.text.input.OffsetMapping

// Maps cursor positions between the raw digits and the shown YYYY-MM-DD text with its two dashes.
internal class DateMaskOffsetMapping(private val digits: String, private val shown: String) : OffsetMapping {
    /**
     * Digits past the fourth sit after one dash and past the sixth after two, so digit offset 6
     * shows at 7.
     */
    override fun originalToTransformed(offset: Int): Int {
        val clamped = offset.coerceIn(0, digits.length)
        return when {
            clamped <= 4 -> clamped
            clamped <= 6 -> clamped + 1
            else -> clamped + 2
        }
    }

    /**
     * A cursor at or just after a dash maps to the digit before it, e.g. 5 maps to 4 and 8 to 6;
     * the result is clamped to the digit count.
     */
    override fun transformedToOriginal(offset: Int): Int {
        val clamped = offset.coerceIn(0, shown.length)
        return when {
            clamped <= 4 -> clamped
            clamped <= 6 -> clamped - 1
            clamped == 7 -> 6
            else -> clamped - 2
        }.coerceIn(0, digits.length)
    }
}
