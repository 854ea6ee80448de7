/*
 * Wraps ReaderViewModel.clearCardKeys as a no-argument function, forwarding each call unchanged.
 */
package com.garnovio.app.ui

internal class ClearCardKeysCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.clearCardKeys()
    }
}
