/*
 * Sorts directory applications by ascending priority, treating a missing priority as 99.
 */
package com.garnovio.app.protocol

import kotlin.comparisons.compareValues

internal class DirectoryAppPriorityComparator : Comparator<EmvReader.DirectoryApp> {
    override fun compare(a: EmvReader.DirectoryApp, b: EmvReader.DirectoryApp): Int =
        compareValues(a.priority ?: 99, b.priority ?: 99)
}
