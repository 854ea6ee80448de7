package com.garnovio.app.data

/** A product name from `bank_products.tsv`, with the card level when the row has one. */
internal data class ProductInfo(
    val name: String,
    val level: String?,
)
