/*
 * Classifies transactions; inferTransactionFlags considers only SPEND entries.
 */
package com.garnovio.app.model

enum class TransactionDirection {
    SPEND, TOP_UP, ENTRY, EXIT, OTHER,
}
