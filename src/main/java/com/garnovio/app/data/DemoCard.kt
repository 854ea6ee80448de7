/*
 * Names the four sample cards that DemoCards.create turns into reports.
 */
package com.garnovio.app.data

enum class DemoCard(val label: String) {
    TRANSIT(""),
    BANK(""),
    DUAL_VISA(""),
    PBOC_CREDIT(""),
}
