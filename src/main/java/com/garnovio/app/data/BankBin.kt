/*
 * Describes one card-number prefix with its bank and card type; only the first four fields are
 * required.
 */
package com.garnovio.app.data

data class BankBin(
    val prefix: String,
    val bankName: String,
    val typeCode: String,
    val cardTypeName: String,
    val expectedLength: Int?,
    val productName: String? = null,
    val cardLevel: String? = null,
    val brand: String? = null,
    val countryCode: String? = null,
    val countryName: String? = null,
    val global: Boolean = false,
)
