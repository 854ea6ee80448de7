/*
 * Wraps ReaderViewModel.openLab as a no-argument function, forwarding each call unchanged.
 */
package com.garnovio.app.ui

internal class OpenLabCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openLab()
    }
}
