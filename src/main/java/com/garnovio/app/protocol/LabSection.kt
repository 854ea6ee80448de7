/*
 * Groups report lines under one title, rendered as one titled block.
 */
package com.garnovio.app.protocol

data class LabSection(
    val title: String,
    val lines: List<LabLine>
)
