/*
 * Adapts ReaderViewModel.saveTransactionNote to a two-argument function; a null note is forwarded
 * as is.
 */
package com.garnovio.app.ui

internal class SaveTransactionNoteCallback(private val receiver: ReaderViewModel) : (String, String?) -> Unit {
    override fun invoke(transactionKey: String, note: String?) {
        receiver.saveTransactionNote(transactionKey, note)
    }
}
