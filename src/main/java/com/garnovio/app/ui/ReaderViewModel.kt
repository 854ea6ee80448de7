package com.garnovio.app.ui

import com.garnovio.app.model.CardVariant
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.mergeTrips

/**
 * 返回时要显示的屏幕：已保存页保持不变，其余一级页面回到首页。
 */
internal fun ReaderUiState.previousScreen(): AppScreen {
    return when (screen) {
        AppScreen.HOME,
        AppScreen.DOCUMENT,
        AppScreen.SETTINGS,
        AppScreen.ABOUT -> AppScreen.HOME

        // The result screen also goes back to home.
        AppScreen.RESULT -> AppScreen.HOME
        AppScreen.SAVED -> AppScreen.SAVED
        else -> screen
    }
}

/**
 * Trips are merged in the top-level list and inside each variant, so both stay consistent.
 */
internal fun ReadReport.withMergedTrips(): ReadReport = copy(
    transactions = transactions.mergeTrips(),
    variants = variants.map { variant: CardVariant ->
        variant.copy(
            transactions = variant.transactions.mergeTrips(),
        )
    },
)
