/*
 * Wraps ReaderViewModel.backFromAbout as a no-argument function object for UI callers.
 */
package com.garnovio.app.ui

internal class BackFromAboutCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.backFromAbout()
    }
}
