package com.garnovio.app.protocol

/**
 * One label/value output row. mono defaults to true, so every row the probe builds has mono set to
 * true.
 */
data class LabLine(val label: String, val value: String, val mono: Boolean = true)
