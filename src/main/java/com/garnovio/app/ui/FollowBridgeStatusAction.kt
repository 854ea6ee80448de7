/*
 * Suspends while it collects the server's status flow into the view model's state, until the flow
 * ends or the calling coroutine is cancelled.
 */
package com.garnovio.app.ui

import com.garnovio.app.bridge.NfcBridgeServer

internal class FollowBridgeStatusAction(
    private val server: NfcBridgeServer,
    private val model: ReaderViewModel,
) {
    suspend operator fun invoke() {
        server.status.collect(BridgeStatusCollector(model))
    }
}
