package com.garnovio.app.data

/** Join key of `bank_products.tsv` onto a `bank_bins.tsv` row: the prefix and the exact bank name. */
internal data class ProductKey(
    val prefix: String,
    val bankName: String,
)
