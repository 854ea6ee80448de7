/*
 * One card application's identity, wallets and transactions; lists default empty, applicationAid
 * null.
 */
package com.garnovio.app.model

data class CardVariant(
    val id: String,
    val protocol: CardProtocol,
    val label: String,
    val identity: CardIdentity,
    val wallets: List<WalletInfo> = emptyList(),
    val transactions: List<TransactionInfo> = emptyList(),
    val applicationAid: String? = null
)
