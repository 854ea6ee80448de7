/*
 * Adapts ReaderViewModel.startDocumentRead to a (DocumentInput) -> Unit function, so UI code can
 * start a read from one input.
 */
package com.garnovio.app.ui

import com.garnovio.app.model.DocumentInput

internal class StartDocumentReadCallback(private val receiver: ReaderViewModel) : (DocumentInput) -> Unit {
    override fun invoke(input: DocumentInput) {
        receiver.startDocumentRead(input)
    }
}
