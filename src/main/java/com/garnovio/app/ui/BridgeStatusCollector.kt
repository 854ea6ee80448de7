/*
 * Forwards each bridge status the server emits into the view model's UI state, changing only its
 * bridgeStatus field.
 */
package com.garnovio.app.ui

import com.garnovio.app.bridge.BridgeStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BridgeStatusCollector(
    private val model: ReaderViewModel,
) : FlowCollector<BridgeStatus> {
    override suspend fun emit(value: BridgeStatus) {
        model._state.update { s -> s.copy(bridgeStatus = value) }
    }
}
