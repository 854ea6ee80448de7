/*
 * Adapts ReaderViewModel.saveCurrentCard to a (String) -> Unit function, forwarding the name as
 * given.
 */
package com.garnovio.app.ui

internal class SaveCurrentCardCallback(private val receiver: ReaderViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.saveCurrentCard(name)
    }
}
