/*
 * Keeps a history of card reads as one JSON file in the app's private files directory, holding at
 * most 30 entries. Each public operation reads the whole file through load, changes the list in
 * memory, rewrites the whole file through write and returns the new list. The private encode and
 * decode extensions map each model type to and from JSON objects, and the enum names serve as
 * strings. Reading tolerates damage: entries without required keys are dropped and unknown enum
 * names fall back to defaults. An unreadable file counts as empty, so the next add or delete
 * replaces it.
 */
package com.garnovio.app.data

import android.content.Context
import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.TransactionMode
import com.garnovio.app.model.WalletInfo
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(
    context: Context,
) {
    /**
     * Every operation works on this single file. The temporary file used by write sits next to it.
     */
    private val file = File(context.filesDir, "read_history.json")

    /**
     * Returns entries sorted newest first by scannedAt, whatever order they were stored in.
     */
    fun load(): List<HistoryEntry> {
        if (!file.exists()) return emptyList()
        // Any exception from reading or parsing, such as malformed JSON, yields an empty list
        // instead of propagating.
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val entries = root.optJSONArray("entries") ?: return emptyList()
            buildList {
                for (index in 0 until entries.length()) {
                    // Slots that are not objects, or that decodeEntry rejects, are skipped, so one
                    // bad entry does not discard the rest.
                    entries.optJSONObject(index)?.decodeEntry()?.let(::add)
                }
            }.sortedByDescending { it.scannedAt }
        }.getOrDefault(emptyList())
    }

    /**
     * The new entry goes first and replaces any stored entry with the same id, then the list is
     * cut to MAX_ENTRIES. With 30 stored and a new id, 31 items result and the last one, which is
     * the oldest in load's descending order, is dropped. The returned list is not re-sorted and is
     * returned even if the write failed.
     */
    fun add(report: ReadReport): List<HistoryEntry> {
        val entry = HistoryEntry.from(report)
        val entries = (listOf(entry) + load().filterNot { it.id == entry.id }).take(MAX_ENTRIES)
        write(entries)
        return entries
    }

    /**
     * An id that matches nothing still rewrites the file with the list unchanged.
     */
    fun delete(id: String): List<HistoryEntry> {
        val entries = load().filterNot { it.id == id }
        write(entries)
        return entries
    }

    fun clear(): List<HistoryEntry> {
        write(emptyList())
        return emptyList()
    }

    /**
     * Failures are swallowed by runCatching, so callers get no signal that the file was not
     * updated.
     */
    private fun write(entries: List<HistoryEntry>) {
        runCatching {
            val array = JSONArray()
            entries.forEach { array.put(it.encodeEntry()) }
            val root = JSONObject()
                .put("version", 1)
                .put("entries", array)
            // Write to a temporary file first; fall back to a direct write if the rename fails.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(root.toString(), Charsets.UTF_8)
            // renameTo returns false instead of throwing. The fallback writes the same text
            // directly and removes the leftover temporary file.
            if (!temporary.renameTo(file)) {
                file.writeText(root.toString(), Charsets.UTF_8)
                temporary.delete()
            }
        }
    }

    /**
     * Field keys here must match those read in decodeEntry. A renamed key would read back as
     * missing and take its default.
     */
    private fun HistoryEntry.encodeEntry(): JSONObject = JSONObject().apply {
        put("id", id)
        put("scannedAt", scannedAt)
        put("title", title)
        putNullable("subtitle", subtitle)
        put("category", category)
        putNullable("number", number)
        put("numberLabel", numberLabel)
        putNullable("issuer", issuer)
        putNullable("city", city)
        putNullable("province", province)
        putNullable("validFrom", validFrom)
        putNullable("validTo", validTo)
        putNullable("cardType", cardType)
        put("status", status)
        put("protocols", JSONArray(protocols))
        putNullable("country", country)
        putNullable("note", note)
        put("fields", JSONArray().apply { fields.forEach { field -> put(field.encodeField()) } })
        put("wallets", JSONArray().apply { wallets.forEach { wallet -> put(wallet.encodeWallet()) } })
        put("applications", JSONArray().apply { applications.forEach { app -> put(app.encodeApplication()) } })
        put("transactions", JSONArray().apply { transactions.forEach { item -> put(item.encodeTransaction()) } })
        put("warnings", JSONArray(warnings))
        put("uid", uid)
        put("tech", tech)
        put("partial", partial)
    }

    private fun CardField.encodeField(): JSONObject = JSONObject()
        .put("label", label)
        .put("value", value)
        .put("mono", mono)
        .put("sensitive", sensitive)

    private fun WalletInfo.encodeWallet(): JSONObject = JSONObject().apply {
        put("label", label)
        put("balanceCents", balanceCents)
        put("currency", currency)
        put("protocol", protocol.name)
        putNullable("note", note)
        putNullable("source", source)
    }

    private fun CardApplication.encodeApplication(): JSONObject = JSONObject().apply {
        put("aid", aid)
        put("label", label)
        put("protocol", protocol.name)
        put("fields", JSONArray().apply { fields.forEach { field -> put(field.encodeField()) } })
        putNullable("note", note)
    }

    private fun TransactionInfo.encodeTransaction(): JSONObject = JSONObject().apply {
        put("id", id)
        put("date", date)
        put("time", time)
        // Storing JSONObject.NULL keeps the key present with an explicit null when epochMillis is
        // absent. The same holds for balanceAfterCents below.
        put("epochMillis", epochMillis ?: JSONObject.NULL)
        put("amountCents", amountCents)
        put("currency", currency)
        put("direction", direction.name)
        put("mode", mode.name)
        put("title", title)
        putNullable("subtitle", subtitle)
        putNullable("city", city)
        putNullable("line", line)
        putNullable("station", station)
        putNullable("terminal", terminal)
        put("balanceAfterCents", balanceAfterCents ?: JSONObject.NULL)
        put("protocol", protocol.name)
        putNullable("note", note)
        put("archived", archived)
    }

    /**
     * An entry is valid only with a non-blank title and a positive scannedAt. When the id key is
     * absent, the id falls back to scannedAt as text, so scannedAt 42 gives the id "42". Missing
     * category and status become "UNKNOWN", and missing nested arrays go through the same helpers
     * as present ones.
     */
    private fun JSONObject.decodeEntry(): HistoryEntry? {
        val title = optString("title")
        val scannedAt = optLong("scannedAt")
        if (title.isBlank() || scannedAt <= 0) return null
        return HistoryEntry(
            id = optString("id", scannedAt.toString()),
            scannedAt = scannedAt,
            title = title,
            subtitle = stringOrNull("subtitle"),
            category = optString("category", "UNKNOWN"),
            number = stringOrNull("number"),
            numberLabel = optString("numberLabel", "卡号"),
            issuer = stringOrNull("issuer"),
            city = stringOrNull("city"),
            province = stringOrNull("province"),
            validFrom = stringOrNull("validFrom"),
            validTo = stringOrNull("validTo"),
            cardType = stringOrNull("cardType"),
            status = optString("status", "UNKNOWN"),
            protocols = optJSONArray("protocols").stringList(),
            country = stringOrNull("country"),
            note = stringOrNull("note"),
            fields = optJSONArray("fields").objects().mapNotNull { it.decodeField() },
            wallets = optJSONArray("wallets").objects().mapNotNull { it.decodeWallet() },
            applications = optJSONArray("applications").objects().mapNotNull { it.decodeApplication() },
            transactions = optJSONArray("transactions").objects().mapNotNull { it.decodeTransaction() },
            warnings = optJSONArray("warnings").stringList(),
            uid = optString("uid"),
            tech = optString("tech"),
            partial = optBoolean("partial"),
        )
    }

    /**
     * Fields with a blank label are dropped. A missing value reads as an empty string and missing
     * flags read as false.
     */
    private fun JSONObject.decodeField(): CardField? {
        val label = optString("label")
        if (label.isBlank()) return null
        return CardField(
            label = label,
            value = optString("value"),
            mono = optBoolean("mono"),
            sensitive = optBoolean("sensitive"),
        )
    }

    /**
     * Enum valueOf throws on an unknown or empty name, so runCatching maps both to
     * CardProtocol.UNKNOWN. Currency defaults to "CNY" and a missing balance reads as 0.
     */
    private fun JSONObject.decodeWallet(): WalletInfo? {
        val label = optString("label")
        if (label.isBlank()) return null
        return WalletInfo(
            label = label,
            balanceCents = optLong("balanceCents"),
            currency = optString("currency", "CNY"),
            protocol = runCatching { CardProtocol.valueOf(optString("protocol")) }.getOrDefault(CardProtocol.UNKNOWN),
            note = stringOrNull("note"),
            source = stringOrNull("source"),
        )
    }

    /**
     * An application needs a non-blank aid, which also serves as the label when none is stored.
     */
    private fun JSONObject.decodeApplication(): CardApplication? {
        val aid = optString("aid")
        if (aid.isBlank()) return null
        return CardApplication(
            aid = aid,
            label = optString("label", aid),
            protocol = runCatching { CardProtocol.valueOf(optString("protocol")) }.getOrDefault(CardProtocol.UNKNOWN),
            fields = optJSONArray("fields").objects().mapNotNull { it.decodeField() },
            note = stringOrNull("note"),
        )
    }

    /**
     * A transaction needs a non-blank title, which becomes the id when none is stored. Unknown
     * direction and mode names become OTHER. rawHex is never written by encodeTransaction, so
     * reloaded transactions always carry null there.
     */
    private fun JSONObject.decodeTransaction(): TransactionInfo? {
        val title = optString("title")
        if (title.isBlank()) return null
        return TransactionInfo(
            id = optString("id", title),
            date = optString("date"),
            time = optString("time"),
            epochMillis = longOrNull("epochMillis"),
            amountCents = optLong("amountCents"),
            currency = optString("currency", "CNY"),
            direction = runCatching { TransactionDirection.valueOf(optString("direction")) }.getOrDefault(TransactionDirection.OTHER),
            mode = runCatching { TransactionMode.valueOf(optString("mode")) }.getOrDefault(TransactionMode.OTHER),
            title = title,
            subtitle = stringOrNull("subtitle"),
            city = stringOrNull("city"),
            line = stringOrNull("line"),
            station = stringOrNull("station"),
            terminal = stringOrNull("terminal"),
            balanceAfterCents = longOrNull("balanceAfterCents"),
            protocol = runCatching { CardProtocol.valueOf(optString("protocol")) }.getOrDefault(CardProtocol.UNKNOWN),
            rawHex = null,
            note = stringOrNull("note"),
            archived = optBoolean("archived"),
        )
    }

    companion object {
        /**
         * Caps the stored history. It is applied only in add, so the file never grows past this
         * through this class.
         */
        private const val MAX_ENTRIES = 30
    }
}
