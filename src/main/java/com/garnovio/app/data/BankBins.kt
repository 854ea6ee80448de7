package com.garnovio.app.data

import android.content.Context
import java.io.Reader

/**
 * The offline BIN database (`assets/data/bank_bins.tsv`).
 *
 * Lookup is longest-prefix-match:
 *   - exactly one row for the matched prefix         -> that row
 *   - several rows, exactly one whose `expectedLength`
 *     equals the PAN's own length                    -> that row
 *   - otherwise                                      -> the first row whose
 *     `expectedLength` matches, else the first row, flagged ambiguous
 *
 * When the local table has no match, the lookup falls back to the optional
 * [global] table.
 */
class BankBins private constructor(
    // length of the matched prefix -> (prefix digits -> rows)
    private val byLength: Map<Int, Map<String, List<BankBin>>>,
    // Null when there is no global table — the global lookup is then inert.
    private val global: GlobalBankBins? = null,
) {
    /**
     * Local prefix table first, then the global database.
     */
    fun lookup(pan: String?): BankBinMatch? = lookupLocal(pan) ?: global?.lookup(pan)

    /** The offline prefix-table lookup, independent of the global database. */
    private fun lookupLocal(pan: String?): BankBinMatch? {
        val digits = (pan ?: "").filter { it in '0'..'9' }
        if (digits.length < MIN_PREFIX) return null

        for (length in MAX_PREFIX downTo MIN_PREFIX) {
            if (length > digits.length) continue
            val rows = byLength[length]?.get(digits.substring(0, length)) ?: continue
            return choose(rows, digits.length)
        }
        return null
    }

    private fun choose(rows: List<BankBin>, panLength: Int): BankBinMatch {
        if (rows.size == 1) return BankBinMatch(rows.first(), ambiguous = false)

        val exact = rows.filter { it.expectedLength == panLength }
        val picked = exact.singleOrNull() ?: exact.firstOrNull() ?: rows.first()
        return BankBinMatch(picked, ambiguous = exact.size != 1)
    }

    /**
     * The prefix table but with real product names from the local
     * `bank_products.tsv`, folded in at [fromAssets] load time.
     */
    internal fun withProductNames(products: Map<ProductKey, ProductInfo>): BankBins {
        if (products.isEmpty()) return this
        val merged = byLength.mapValues { (_, rowsByPrefix) ->
            rowsByPrefix.mapValues { (prefix, rows) ->
                rows.map { row ->
                    val product = products[ProductKey(prefix, row.bankName)]
                    if (product != null) {
                        // A level from the product file, if present,
                        // overrides the row's own level.
                        row.copy(
                            productName = product.name,
                            cardLevel = product.level ?: row.cardLevel,
                        )
                    } else {
                        row
                    }
                }
            }
        }
        return BankBins(merged, global = global)
    }

    /**
     * Plug in the (possibly null) global database.
     */
    internal fun withGlobal(table: GlobalBankBins?): BankBins =
        if (table == null) this else BankBins(byLength, table)

    companion object {
        private const val ASSET = "data/bank_bins.tsv"

        /**
         * Range of prefix lengths the table accepts.
         */
        private const val MIN_PREFIX = 4
        private const val MAX_PREFIX = 10

        /** Optional product-name index (`bank_products.tsv`). */
        private const val PRODUCT_ASSET = "data/bank_products.tsv"

        @Volatile
        private var cachedBase: BankBins? = null

        /** WITH product names. */
        @Volatile
        private var cachedWithProducts: BankBins? = null

        /** The merged database (with the global table). */
        @Volatile
        private var cachedGlobal: BankBins? = null
        private val lock = Any()

        /**
         * Process-lifetime cache.
         */
        fun fromAssets(
            context: Context,
            includeProductNames: Boolean = false,
            includeGlobal: Boolean = false,
        ): BankBins {
            val cached = when {
                includeGlobal -> cachedGlobal
                includeProductNames -> cachedWithProducts
                else -> cachedBase
            }
            if (cached != null) return cached
            synchronized(lock) {
                val current = when {
                    includeGlobal -> cachedGlobal
                    includeProductNames -> cachedWithProducts
                    else -> cachedBase
                }
                if (current != null) return current
                // A failed load is not cached, so a later call tries again.
                val loaded = runCatching {
                    val base = context.assets.open(ASSET).bufferedReader().use { parse(it) }
                    // The global cache is kept for both calls that ask for it, so it holds the product
                    // names too. A missing product file leaves the names empty.
                    var merged = if (includeProductNames || includeGlobal) {
                        val products = runCatching {
                            context.assets.open(PRODUCT_ASSET).bufferedReader().use { parseProductNames(it) }
                        }.getOrDefault(emptyMap())
                        base.withProductNames(products)
                    } else {
                        base
                    }
                    if (includeGlobal) {
                        // A failing global table leaves the local table unchanged.
                        val table = runCatching { GlobalBankBins.fromAssets(context) }.getOrNull()
                        merged = merged.withGlobal(table)
                    }
                    merged
                }.getOrElse { return empty() }
                when {
                    includeGlobal -> cachedGlobal = loaded
                    includeProductNames -> cachedWithProducts = loaded
                    else -> cachedBase = loaded
                }
                return loaded
            }
        }

        fun empty(): BankBins = BankBins(emptyMap())

        /**
         * Parse bank_bins.tsv-format text: `bank_prefix<TAB>bank_name<TAB>card_type<TAB>card_type_name<TAB>expected_pan_length[<TAB>card_product_name]`.
         *
         * The trailing product-name column is OPTIONAL — a 5-column row
         * simply has a null [BankBin.productName].
         * Malformed rows are skipped rather than throwing.
         */
        fun parse(reader: Reader): BankBins {
            val byLength = LinkedHashMap<Int, MutableMap<String, MutableList<BankBin>>>()

            reader.buffered().forEachLine { rawLine ->
                val trimmed = rawLine.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEachLine

                val cells = rawLine.trimEnd('\r', '\n').split('\t')
                if (cells.size < 5) return@forEachLine

                val prefix = cells[0].trim()
                if (prefix.length !in MIN_PREFIX..MAX_PREFIX || !prefix.all { it in '0'..'9' }) return@forEachLine

                val bankName = cells[1].trim()
                if (bankName.isEmpty()) return@forEachLine
                val cardType = cells[2].trim()
                // Fall back to the type code when the type name is blank.
                val cardTypeName = cells[3].trim().ifBlank { cardType }

                val expectedLength = cells[4].trim().toIntOrNull().takeIf { it != null && it in 12..19 }

                val productName = cells.getOrNull(5)?.trim()?.takeIf { it.isNotEmpty() }

                val bin = BankBin(
                    prefix = prefix,
                    bankName = bankName,
                    typeCode = cardType,
                    cardTypeName = cardTypeName,
                    expectedLength = expectedLength,
                    productName = productName,
                )
                byLength
                    .getOrPut(prefix.length) { LinkedHashMap() }
                    .getOrPut(prefix) { ArrayList() }
                    .add(bin)
            }
            return BankBins(byLength)
        }

        /**
         * Parse bank_products.tsv: `bank_prefix<TAB>bank_name<TAB>product_name[<TAB>card_level]`.
         *
         * The 4th card_level column is OPTIONAL — a 3-column row simply
         * carries no level. Malformed rows are skipped.
         */
        internal fun parseProductNames(reader: Reader): Map<ProductKey, ProductInfo> {
            val byKey = LinkedHashMap<ProductKey, ProductInfo>()
            reader.buffered().forEachLine { rawLine ->
                val trimmed = rawLine.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEachLine
                val cells = rawLine.trimEnd('\r', '\n').split('\t')
                if (cells.size < 3) return@forEachLine

                val prefix = cells[0].trim()
                if (prefix.length !in MIN_PREFIX..MAX_PREFIX || !prefix.all { it in '0'..'9' }) return@forEachLine
                val bankName = cells[1].trim()
                val productName = cells[2].trim()
                if (productName.isEmpty()) return@forEachLine
                val level = cells.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
                byKey[ProductKey(prefix, bankName)] = ProductInfo(productName, level)
            }
            return byKey
        }
    }
}
