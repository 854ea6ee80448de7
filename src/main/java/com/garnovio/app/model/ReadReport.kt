/*
 * Holds everything one card read produced as an immutable value, with every list defaulting to
 * empty; primary wallet, balance and transaction count are recomputed from the wallets and
 * transactions lists on each access.
 */
package com.garnovio.app.model

/**
 * 一次完整的读取结果。
 * 原始数据（[rawFiles]）与 APDU [logs] 一并保留。
 */
data class ReadReport(
    val uid: String,
    val tech: String,
    val scannedAtEpochMs: Long,
    val identity: CardIdentity,
    val wallets: List<WalletInfo> = emptyList(),
    val transactions: List<TransactionInfo> = emptyList(),
    val applications: List<CardApplication> = emptyList(),
    val variants: List<CardVariant> = emptyList(),
    val rawFiles: List<RawFile> = emptyList(),
    val logs: List<ApduLogEntry> = emptyList(),
    val warnings: List<String> = emptyList(),
    val partial: Boolean = false,
    val demo: Boolean = false,
    /** 证件照 JPEG；没有则为 null。 */
    val photoJpeg: ByteArray? = null,
) {
    /** 主钱包（首个），没有则 null。 */
    val primaryWallet: WalletInfo? get() = wallets.firstOrNull()

    /** 余额（分）。钱包不存在时为 null。 */
    val balanceCents: Long? get() = primaryWallet?.balanceCents

    /**
     * Counts every transaction regardless of direction; 0 when the list is empty.
     */
    val transactionCount: Int get() = transactions.size
}
