/*
 * Immutable record of one scanned card, with its scan time and a partial flag.
 */
package com.garnovio.app.bridge

data class BridgeCard(
    val title: String,
    val category: String,
    val text: String,
    val scannedAt: Long,
    val partial: Boolean,
)
