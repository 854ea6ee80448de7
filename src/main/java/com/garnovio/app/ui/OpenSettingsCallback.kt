/*
 * Wraps ReaderViewModel.openSettings as a no-argument function, forwarding each call unchanged.
 */
package com.garnovio.app.ui

internal class OpenSettingsCallback(private val receiver: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openSettings()
    }
}
