/*
 * Adapts ReaderViewModel.openHistoryEntry to a (HistoryEntry) -> Unit function, passing each entry
 * straight through.
 */
package com.garnovio.app.ui

import com.garnovio.app.data.HistoryEntry

internal class OpenHistoryEntryCallback(private val receiver: ReaderViewModel) : (HistoryEntry) -> Unit {
    override fun invoke(entry: HistoryEntry) {
        receiver.openHistoryEntry(entry)
    }
}
