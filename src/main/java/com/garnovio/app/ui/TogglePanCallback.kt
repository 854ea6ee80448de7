/*
 * Wraps ReaderViewModel.togglePan as a no-argument function, forwarding each call unchanged.
 */
package com.garnovio.app.ui

internal class TogglePanCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.togglePan()
    }
}
