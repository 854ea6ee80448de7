/*
 * Adapts ReaderViewModel.removeCardKey to an (Int) -> Unit function, forwarding the index as
 * given.
 */
package com.garnovio.app.ui

internal class RemoveCardKeyCallback(private val receiver: ReaderViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.removeCardKey(index)
    }
}
