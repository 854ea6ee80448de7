/*
 * Adapts ReaderViewModel.openDemo to a (DemoCard) -> Unit function, passing the card straight
 * through.
 */
package com.garnovio.app.ui

import com.garnovio.app.data.DemoCard

internal class OpenDemoCallback(private val receiver: ReaderViewModel) : (DemoCard) -> Unit {
    override fun invoke(card: DemoCard) {
        receiver.openDemo(card)
    }
}
