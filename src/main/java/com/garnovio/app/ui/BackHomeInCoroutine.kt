/*
 * Exposes ReaderViewModel.backHome through a suspend invoke, so coroutine code can call it
 * directly.
 */
package com.garnovio.app.ui

import kotlinx.coroutines.CoroutineScope

internal class BackHomeInCoroutine(private val viewModel: ReaderViewModel) {
    suspend fun invoke(scope: CoroutineScope) {
        viewModel.backHome()
    }
}
