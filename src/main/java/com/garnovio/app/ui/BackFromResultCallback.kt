/*
 * Wraps ReaderViewModel.backFromResult as a no-argument function object for UI callers.
 */
package com.garnovio.app.ui

internal class BackFromResultCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.backFromResult()
    }
}
