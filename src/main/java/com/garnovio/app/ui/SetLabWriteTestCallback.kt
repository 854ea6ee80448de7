/*
 * Adapts ReaderViewModel.setLabWriteTest to a (Boolean) -> Unit function, forwarding the flag as
 * given.
 */
package com.garnovio.app.ui

internal class SetLabWriteTestCallback(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setLabWriteTest(enabled)
    }
}
