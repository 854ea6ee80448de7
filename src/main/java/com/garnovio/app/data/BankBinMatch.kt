/*
 * Pairs a matched BankBin with an ambiguity flag that defaults to false.
 */
package com.garnovio.app.data

data class BankBinMatch(
    val bin: BankBin,
    val ambiguous: Boolean = false,
)
