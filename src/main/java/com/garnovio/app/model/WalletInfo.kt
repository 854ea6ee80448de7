/*
 * Holds a wallet's label, balance in cents, currency and card protocol.
 */
package com.garnovio.app.model

data class WalletInfo(
    val label: String,
    val balanceCents: Long,
    val currency: String = "CNY",
    val protocol: CardProtocol,
    val note: String? = null,
    val source: String? = null
)
