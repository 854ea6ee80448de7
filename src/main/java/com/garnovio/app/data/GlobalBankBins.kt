/*
 * Loads two tab-separated asset tables and resolves card numbers by their first six digits.
 * Metadata rows become BankBin records, and each record's id is its 1-based position in the list.
 * Map rows pair a numeric prefix with a signed record id. They are stored in two parallel arrays,
 * and a row is kept only when its keys stay strictly ascending and its id is in range. Metadata is
 * parsed before the map because the map check needs the record count.
 */
package com.garnovio.app.data

import android.content.Context
import java.io.Reader
import kotlin.math.abs

/**
 * Global bank-provenance map keyed by the 6-digit IIN.
 */
class GlobalBankBins private constructor(
    private val bins: IntArray,
    private val metaRefs: IntArray,
    private val metas: List<BankBin>,
) {
    /** Resolve a card PAN / number / any string carrying at least six digits. */
    fun lookup(pan: String?): BankBinMatch? {
        // A null input becomes empty, and separators are dropped, so "4111 11-22" yields
        // "41111122".
        val digits = pan.orEmpty().filter { it in '0'..'9' }
        if (digits.length < PREFIX_LENGTH) return null
        // Leading zeros are lost in the Int, so "012345" becomes 12345; padStart below restores
        // the six-digit text.
        val key = digits.substring(0, PREFIX_LENGTH).toIntOrNull() ?: return null
        // Binary search is only valid because parseMap keeps bins strictly ascending.
        val index = bins.binarySearch(key)
        if (index < 0) return null

        // A negative reference marks an ambiguous prefix.
        val ref = metaRefs[index]
        val ambiguous = ref < 0
        // Ids are 1-based and the sign only marks ambiguity, so a ref of 3 or -3 both select
        // metas[2]; an out-of-range ref yields null.
        val meta = metas.getOrNull((if (ambiguous) -ref else ref) - 1) ?: return null
        return BankBinMatch(
            meta.copy(prefix = key.toString().padStart(PREFIX_LENGTH, '0'), global = true),
            ambiguous,
        )
    }

    companion object {
        private const val META_ASSET = "data/bank_bins_global_meta.tsv"
        private const val MAP_ASSET = "data/bank_bins_global.tsv"
        private const val PREFIX_LENGTH = 6

        fun fromAssets(context: Context): GlobalBankBins {
            val metas = context.assets.open(META_ASSET).bufferedReader().use { parseMeta(it) }
            val (bins, refs) = context.assets.open(MAP_ASSET).bufferedReader().use {
                parseMap(it, metas.size)
            }
            return GlobalBankBins(bins, refs, metas)
        }

        /** Builds a table from a metadata reader and a prefix map reader. */
        fun parse(metaReader: Reader, mapReader: Reader): GlobalBankBins {
            val metas = parseMeta(metaReader)
            val (bins, refs) = parseMap(mapReader, metas.size)
            return GlobalBankBins(bins, refs, metas)
        }

        private fun parseMeta(reader: Reader): List<BankBin> = buildList {
            reader.buffered().forEachLine { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEachLine
                val cells = line.split('\t')
                // Eight cells are required even though cells[4] is never read.
                if (cells.size < 8) return@forEachLine
                val id = cells[0].toIntOrNull() ?: return@forEachLine
                // After two accepted rows, only id 3 is accepted, keeping id n at index n-1 as
                // lookup expects.
                if (id != size + 1) return@forEachLine // duplicate/sparse ids are invalid
                val bank = cells[1].trim()
                if (bank.isEmpty()) return@forEachLine
                val typeCode = cells[2].trim()
                add(
                    BankBin(
                        prefix = "",
                        bankName = bank,
                        typeCode = typeCode,
                        cardTypeName = cells[3].trim().ifBlank { typeCode },
                        expectedLength = null,
                        brand = cells[5].trim().ifBlank { null },
                        countryCode = cells[6].trim().ifBlank { null },
                        countryName = cells[7].trim().ifBlank { null },
                        global = true,
                    ),
                )
            }
        }

        private fun parseMap(reader: Reader, metaCount: Int): Pair<IntArray, IntArray> {
            var bins = IntArray(4096)
            var refs = IntArray(4096)
            var size = 0

            reader.buffered().forEachLine { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEachLine
                val cells = line.split('\t')
                if (cells.size < 2) return@forEachLine
                val key = cells[0].toIntOrNull() ?: return@forEachLine
                val ref = cells[1].toIntOrNull() ?: return@forEachLine
                // Zero, or a magnitude above metaCount, could never map to a record.
                if (ref == 0 || abs(ref) > metaCount) return@forEachLine
                // Duplicate or out-of-order keys are skipped instead of failing the load.
                if (size > 0 && key <= bins[size - 1]) return@forEachLine // strictly sorted
                if (size == bins.size) {
                    bins = bins.copyOf(bins.size * 2)
                    refs = refs.copyOf(refs.size * 2)
                }
                bins[size] = key
                refs[size] = ref
                size++
            }

            return bins.copyOf(size) to refs.copyOf(size)
        }
    }
}
