/*
 * Wraps ReaderViewModel.backHome as a no-argument function, forwarding each call unchanged.
 */
package com.garnovio.app.ui

internal class BackHomeCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.backHome()
    }
}
