/*
 * Result of reading one payment application, bundling the card identity with its wallets and
 * transactions and marking whether it is preferred.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo

data class PaymentAppRead(
    val aid: String,
    val protocol: CardProtocol,
    val label: String,
    val identity: CardIdentity,
    val wallets: List<WalletInfo>,
    val transactions: List<TransactionInfo>,
    val preferred: Boolean,
)
