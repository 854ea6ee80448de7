/*
 * Keeps a per-card transaction history in one JSON file, so that transactions seen in earlier
 * reads survive later ones. mergeReport loads the whole snapshot, unions the stored and fresh
 * transactions for the base card and for each variant, writes every card and the note map back,
 * and returns the merged report. overlayReport and overlayReports perform the same union without
 * writing. Notes live in a separate map keyed by card key plus transaction fingerprint, and they
 * take precedence over notes carried on the transactions themselves.
 */
package com.garnovio.app.data

import android.content.Context
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardVariant
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionFlag
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.TransactionMode
import com.garnovio.app.model.mergeTrips
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes JSON null rather than omitting the key, so stringOrNull reads the key back as null.
 */
internal fun JSONObject.putNullable(key: String, value: String?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * isNull covers both a missing key and JSON null, and a blank string is also returned as null.
 */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * A missing key or JSON null yields null rather than 0, so an unknown epoch or balance stays
 * distinguishable from zero.
 */
internal fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key)

/**
 * Entries are read with optString, and blank results are dropped, so a null array gives an empty
 * list.
 */
internal fun JSONArray?.stringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

/**
 * Entries that are not JSON objects are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * 设备侧交易账本：每张卡最多保留 400 条交易，最多保留 200 张卡，手动备注上限 120 字。
 *
 * Device-side transaction ledger: keeps at most 400 transactions per card and
 * at most 200 cards; a manual note is capped at 120 characters.
 *
 * The ledger is unioned across reads rather than replacing them: records missing
 * from a fresh read are kept as archived entries. Notes are bound to a
 * transaction fingerprint and stored separately from the card records.
 */
class TransactionLedgerStore(
    private val file: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Stores the ledger as transaction_ledger.json directly inside the app's files directory.
     */
    constructor(
        context: Context,
        clock: () -> Long = System::currentTimeMillis,
    ) : this(File(context.filesDir, FILE_NAME), clock)

    /** Merges fresh read results into the ledger and returns them with notes attached. */
    fun mergeReport(report: ReadReport): ReadReport {
        // Demo reports and the DOCUMENT and SOURCE categories bypass the ledger entirely: they are
        // returned unchanged and nothing is written.
        if (report.demo || report.identity.category == CardCategory.DOCUMENT ||
            report.identity.category == CardCategory.SOURCE
        ) return report
        val key = keyFor(report)
        // The whole file is read on each call, and the result of this call is written back below.
        val snapshot = load()
        val notes = snapshot.notes
        // One timestamp is taken so that the base card and all its variants share the same
        // updatedAt, and they therefore sort together when write() trims to MAX_CARDS.
        val clockNow = clock()
        val merged = merge(
            old = snapshot.cards[key]?.transactions.orEmpty(),
            fresh = report.transactions,
            notes = notes,
            baseKey = key,
        )
        // 副分区各自累积在自己的键下。
        // Sub-partitions accumulate independently under their own keys.
        val mergedVariants = report.variants.map { variant ->
            val variantKey = variantKey(key, variant)
            // Each variant merges against its own stored slice, but its notes are still looked up
            // under the base key, so one note applies to the same fingerprint in every partition.
            val oldTransactions = snapshot.cards[variantKey]?.transactions.orEmpty()
            variant.copy(
                transactions = merge(oldTransactions, variant.transactions, notes, key),
            )
        }
        // Starting from every stored card keeps the other cards, which are written back untouched.
        val cards = snapshot.cards.toMutableMap()
        cards[key] = LedgerCard(
            key = key,
            uid = report.uid,
            title = report.identity.title,
            updatedAt = clockNow,
            transactions = merged,
        )
        val baseTitle = report.identity.title
        // mergedVariants was built by mapping report.variants in order, so the index pairs each
        // variant with its merged list.
        report.variants.forEachIndexed { index, variant ->
            val variantKey = variantKey(key, variant)
            // A variant slice is titled from the base title plus the variant label, for example
            // "Metro · A" for a variant labelled A.
            cards[variantKey] = LedgerCard(
                key = variantKey,
                uid = report.uid,
                title = "$baseTitle · ${variant.label}",
                updatedAt = clockNow,
                transactions = mergedVariants[index].transactions,
            )
        }
        // A storage failure is swallowed inside write(), so the merged report is returned even if
        // nothing was persisted.
        write(cards, notes)
        return report.copy(transactions = merged, variants = mergedVariants)
    }

    /** Overlays persisted notes and, with [includeArchive], the accumulated archive onto a report. */
    fun overlayReport(report: ReadReport, includeArchive: Boolean = true): ReadReport = overlay(report, load(), includeArchive)

    /** Overlays a batch of reports, reading the ledger only once. */
    fun overlayReports(reports: List<ReadReport>): List<ReadReport> {
        // A single snapshot serves every report, so the file is parsed once per batch instead of
        // once per report.
        val snapshot = load()
        return reports.map { overlay(it, snapshot, true) }
    }

    /**
     * Applies the same skip rules as mergeReport but never writes, so it is a read-only view of
     * the ledger.
     */
    private fun overlay(report: ReadReport, snapshot: Snapshot, includeArchive: Boolean): ReadReport {
        if (report.demo || report.identity.category == CardCategory.DOCUMENT ||
            report.identity.category == CardCategory.SOURCE
        ) return report
        val key = keyFor(report)
        val notes = snapshot.notes
        // With the archive, the stored transactions are unioned in as in mergeReport. Without it,
        // only saved notes are applied to the fresh transactions, which then pass through
        // mergeTrips with no 400-item cap.
        val transactions = if (includeArchive) {
            merge(
                old = snapshot.cards[key]?.transactions.orEmpty(), fresh = report.transactions, notes = notes, baseKey = key
            )
        } else mergeTrips(applyNotes(report.transactions, notes, key))
        val variants = report.variants.map { variant ->
            val trips = if (includeArchive) merge(
                old = snapshot.cards[variantKey(key, variant)]?.transactions.orEmpty(),
                fresh = variant.transactions,
                notes = notes,
                baseKey = key,
            ) else mergeTrips(applyNotes(variant.transactions, notes, key))
            variant.copy(transactions = trips)
        }
        return report.copy(transactions = transactions, variants = variants)
    }

    /** Attaches, replaces, or clears a transaction note; the change survives later reads. */
    fun setNote(report: ReadReport, fingerprint: String, note: String?): ReadReport {
        // Skipped reports are returned without saving the note.
        if (report.demo || report.identity.category == CardCategory.DOCUMENT ||
            report.identity.category == CardCategory.SOURCE
        ) return report
        val key = keyFor(report)
        val snapshot = load()
        val notes = snapshot.notes.toMutableMap()
        val entryKey = noteKey(key, fingerprint)
        if (note.isNullOrBlank()) {
            notes.remove(entryKey)
        } else {
            // A note is trimmed and cut to 120 characters, and a null or blank note removes the
            // entry instead.
            notes[entryKey] = note.trim().take(MAX_NOTE_LENGTH)
        }
        write(snapshot.cards, notes)
        // Notes on the matching transactions are cleared before the overlay, so that a removed
        // note is not re-supplied by the transaction's own note field. The overlay then attaches
        // whatever the note map now holds.
        val cleared = report.copy(
            transactions = report.transactions.map {
                if (it.fingerprint() == fingerprint) it.copy(note = null) else it
            }, variants = report.variants.map { variant ->
                variant.copy(
                    transactions = variant.transactions.map {
                        if (it.fingerprint() == fingerprint) it.copy(note = null) else it
                    }
                )
            })
        // overlayReport reloads the file that was just written, and it includes the archive by
        // default.
        return overlayReport(cleared)
    }

    /** Clears all transaction history and note caches. */
    fun clear() {
        // Deleting the single file removes the cards and the notes together, and a failure is
        // ignored.
        runCatching { file.delete() }
    }

    /**
     * A non-blank uid gives "uid:<trimmed uid>". Otherwise the key combines the title with the
     * last six digits of the number: title "Metro" and number "6222 0212 3456 7890" give
     * "card:Metro|567890", and a null number gives "card:Metro|".
     */
    fun keyFor(report: ReadReport): String = report.uid.trim().takeIf(String::isNotBlank)?.let { "uid:$it" }
        ?: "card:${report.identity.title}|${report.identity.number?.filter(Char::isDigit)?.takeLast(6).orEmpty()}"

    /** 账本中的卡数量，不计副分区。
     *  Number of ledger cards, not counting per-partition slices. */
    fun cardCount(): Int = load().cards.keys.count { !it.contains(VARIANT_MARK) }

    /**
     * Unions stored and fresh transactions by fingerprint. For example, stored A and B merged with
     * fresh active A and C yield A and C as active, followed by B marked archived. A fresh item
     * already flagged as archived is never treated as active.
     */
    private fun merge(
        old: List<TransactionInfo>,
        fresh: List<TransactionInfo>,
        notes: Map<String, String>,
        baseKey: String,
    ): List<TransactionInfo> {
        val activity = fresh.filterNot(TransactionInfo::archived)
        val existingArchive = fresh.filter(TransactionInfo::archived)
        val stored = old.associateBy(TransactionInfo::fingerprint)
        val freshArchivedByFingerprint = existingArchive.associateBy(TransactionInfo::fingerprint)
        val activeFingerprints = activity.map(TransactionInfo::fingerprint).toHashSet()
        // Archived entries already in the fresh report win over stored ones with the same fingerprint.
        val archivedByFingerprint = LinkedHashMap<String, TransactionInfo>()
        // Stored items are inserted first. A fresh archived item with the same fingerprint then
        // replaces the value but keeps the stored item's position in the LinkedHashMap order.
        old.forEach { item -> archivedByFingerprint[item.fingerprint()] = item }
        existingArchive.forEach { item -> archivedByFingerprint[item.fingerprint()] = item }
        val result = mutableListOf<TransactionInfo>()
        activity.forEach { transaction ->
            val fingerprint = transaction.fingerprint()
            // Note precedence: the saved note map, then the fresh transaction's own note, then the
            // stored copy's note, then a fresh archived copy's note.
            val note = notes[noteKey(baseKey, fingerprint)] ?: transaction.note ?: stored[fingerprint]?.note ?: freshArchivedByFingerprint[fingerprint]?.note
            result += transaction.copy(note = note,
                archived = false
            )
        }
        // 新读中缺失的旧记录作为归档保留。
        // Records missing from the fresh read are kept as archived entries.
        archivedByFingerprint.forEach { (fingerprint, transaction) ->
            if (fingerprint !in activeFingerprints) result += transaction.copy(note = notes[noteKey(baseKey, fingerprint)] ?: transaction.note,
                archived = true
            )
        }
        // The cap keeps the first 400 items in the order that mergeTrips returns, and anything
        // beyond that is not written back.
        return mergeTrips(result).take(MAX_TRANSACTIONS)
    }

    /**
     * Replaces a transaction's note only when the map has an entry, otherwise the existing note is
     * kept.
     */
    private fun applyNotes(
        transactions: List<TransactionInfo>,
        notes: Map<String, String>,
        baseKey: String,
    ): List<TransactionInfo> = transactions.map { transaction ->
        transaction.copy(note = notes[noteKey(baseKey, transaction.fingerprint())] ?: transaction.note)
    }

    private fun load(): Snapshot {
        // A missing file is an empty ledger, which is the state after clear() or before the first
        // write.
        if (!file.exists()) return Snapshot(emptyMap(), emptyMap())
        // Any exception while reading or parsing yields an empty snapshot instead of propagating.
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val cards = mutableMapOf<String, LedgerCard>()
            val array = root.optJSONArray("cards") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries without a non-blank key are skipped, and a later entry with a duplicate
                // key replaces an earlier one.
                val key = item.optString("key").takeIf(String::isNotBlank) ?: continue
                cards[key] = LedgerCard(
                    key = key,
                    uid = item.optString("uid"),
                    title = item.optString("title"),
                    updatedAt = item.optLong("updatedAt"),
                    transactions = item.optJSONArray("transactions").objects().mapNotNull(::decodeTransaction),
                )
            }
            // 笔记与账本存在同一文件；解析失败丟给外層 runCatching 再回退空快照。
            // Notes live in the same file; a parse failure falls back to an empty snapshot.
            val notes = mutableMapOf<String, String>()
            val notesObj = root.optJSONObject("notes") ?: JSONObject()
            // Blank note values are ignored on load.
            notesObj.keys().forEach { fingerprint -> notesObj.optString(fingerprint).takeIf(String::isNotBlank)?.let { notes[fingerprint] = it } }
            Snapshot(cards, notes)
        }.getOrDefault(Snapshot(emptyMap(), emptyMap()))
    }

    private fun write(
        cards: Map<String, LedgerCard>,
        notes: Map<String, String>,
    ) {
        runCatching {
            // Keeps the 200 most recently updated cards. With 201 cards stored, the one with the
            // smallest updatedAt is not written.
            val kept = cards.values.sortedByDescending(LedgerCard::updatedAt).take(MAX_CARDS)
            val cardsArray = JSONArray()
            kept.forEach { card ->
                cardsArray.put(JSONObject().apply {
                    put("key",
                        card.key
                    )
                    put("uid",
                        card.uid
                    )
                    put("title",
                        card.title
                    )
                    put("updatedAt",
                        card.updatedAt
                    )
                    put("transactions",
                        JSONArray().also { output -> card.transactions.forEach { output.put(encodeTransaction(it)) } })
                })
            }
            val notesObj = JSONObject()
            notes.forEach { (fingerprint, note) -> notesObj.put(fingerprint,
                note
            ) }
            // The JSON is written with version 1, and load() does not read that field.
            val root = JSONObject().put("version", 1).put("cards", cardsArray).put("notes", notesObj)
            // 临时文件落同目录再改名，避免半写状态；改名失败则直接写入。
            // Temporary file in the same directory, then renamed; falls back to a direct write.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            // Writing a sibling .tmp file and then renaming it means that a successful rename
            // replaces the ledger in a single step.
            temporary.writeText(root.toString(), Charsets.UTF_8)
            // If the rename fails, the same text is written directly over the ledger and the
            // temporary file is removed.
            if (!temporary.renameTo(file)) {
                file.writeText(root.toString(), Charsets.UTF_8)
                temporary.delete()
            }
        }
        // 存储失败被忽略：仅跨会话账本不更新。
        // Storage failures are ignored; only the persisted ledger is not updated.
    }

    /**
     * Enums are stored by name and nullable numbers as JSON null, which matches what
     * decodeTransaction reads back.
     */
    private fun encodeTransaction(value: TransactionInfo): JSONObject = JSONObject().apply {
        put("id",
            value.id
        )
        put("date",
            value.date
        )
        put("time",
            value.time
        )
        put("epochMillis",
            value.epochMillis ?: JSONObject.NULL
        )
        put("amountCents",
            value.amountCents
        )
        put("currency",
            value.currency
        )
        put("direction",
            value.direction.name
        )
        put("mode",
            value.mode.name
        )
        put("title",
            value.title
        )
        putNullable("subtitle",
            value.subtitle
        )
        putNullable("city",
            value.city
        )
        putNullable("line",
            value.line
        )
        putNullable("station",
            value.station
        )
        putNullable("terminal",
            value.terminal
        )
        put("balanceAfterCents",
            value.balanceAfterCents ?: JSONObject.NULL
        )
        put("protocol",
            value.protocol.name
        )
        put("flags",
            JSONArray(value.flags.map(TransactionFlag::name))
        )
    }

    private fun decodeTransaction(item: JSONObject): TransactionInfo? {
        // A record without a non-blank title is dropped from the card's list.
        val title = item.optString("title").takeIf(String::isNotBlank) ?: return null
        return TransactionInfo(
            id = item.optString("id", title), date = item.optString("date"), time = item.optString("time"), epochMillis = item.longOrNull("epochMillis"), amountCents = item.optLong("amountCents"), currency = item.optString("currency", "CNY"), direction = runCatching {
                TransactionDirection.valueOf(
                    item.optString("direction")
                )
            }.getOrDefault(TransactionDirection.OTHER), mode = runCatching {
                TransactionMode.valueOf(
                    item.optString("mode")
                )
            }.getOrDefault(TransactionMode.OTHER), title = title, subtitle = item.stringOrNull("subtitle"), city = item.stringOrNull("city"), line = item.stringOrNull("line"), station = item.stringOrNull("station"), terminal = item.stringOrNull("terminal"), balanceAfterCents = item.longOrNull("balanceAfterCents"), protocol = runCatching {
                CardProtocol.valueOf(
                    item.optString("protocol")
                )
            }.getOrDefault(CardProtocol.UNKNOWN), flags = item.optJSONArray("flags").stringList().mapNotNull { value -> runCatching { TransactionFlag.valueOf(value) }.getOrNull() }
        )
    }

    /**
     * An in-memory copy of the whole file: cards by ledger key, and notes by "<base
     * key>|<fingerprint>".
     */
    private data class Snapshot(
        val cards: Map<String, LedgerCard>,
        val notes: Map<String, String>,
    )

    /**
     * updatedAt is the clock value from the last mergeReport that touched this key, and write()
     * uses it to rank cards for the cap.
     */
    private data class LedgerCard(
        val key: String,
        val uid: String,
        val title: String,
        val updatedAt: Long,
        val transactions: List<TransactionInfo>,
    )

    companion object {
        private const val FILE_NAME = "transaction_ledger.json"
        private const val MAX_CARDS = 200
        private const val MAX_TRANSACTIONS = 400
        private const val MAX_NOTE_LENGTH = 120
        // 副分区账本键 "<基础键>#v:<实体分区 id>"。
        // Ledger key of a per-partition slice: "<base key>#v:<id>".
        private const val VARIANT_MARK = "#v:"

        /**
         * For example, base key "uid:04A1" and variant id "2" give "uid:04A1#v:2". cardCount
         * excludes every key containing "#v:".
         */
        private fun variantKey(baseKey: String, variant: CardVariant): String = "$baseKey${VARIANT_MARK}${variant.id}"

        /** Note key: "<base key>|<fingerprint>". */
        private fun noteKey(baseKey: String, fingerprint: String): String = "$baseKey|$fingerprint"
    }
}
