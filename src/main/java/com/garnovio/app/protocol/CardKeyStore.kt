package com.garnovio.app.protocol

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机导入的 MIFARE Classic 密钥库，只保存在本机的 SharedPreferences 中。
 * Readers get the keys through [keysFor]; the lab keeps their values out of its reports.
 */
object CardKeyStore {
    /** One imported key: a user label and 12 hex digits. */
    data class Entry(val label: String, val hex: String)

    private const val PREFS = "card_keys"
    private const val KEY_ENTRIES = "entries"
    private const val MAX_KEYS = 32

    // Six hex bytes, optionally split by one space, colon or dash, not part of a longer hex run.
    private val KEY_PATTERN = Regex("(?<![0-9A-Fa-f])[0-9A-Fa-f]{2}(?:[ :-]?[0-9A-Fa-f]{2}){5}(?![0-9A-Fa-f])")

    fun load(ctx: Context): List<Entry> = runCatching {
        val array = JSONArray(prefs(ctx).getString(KEY_ENTRIES, null) ?: "[]")
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Entry(item.getString("label"), item.getString("hex"))
        }
    }.getOrElse { emptyList() }

    /** The stored keys as reader keys; the source prefix "本机导入" marks them as imported. */
    fun keysFor(ctx: Context): List<PublicKeyLibrary.Key> =
        load(ctx).map { PublicKeyLibrary.Key(it.label, it.hex, "本机导入") }

    /**
     * Adds every 12-hex-digit key found in [text], one line at a time with the rest of the line as its
     * label. Returns how many new keys were kept: known keys and keys beyond 32 are skipped.
     */
    fun add(ctx: Context, text: String): Int {
        val entries = load(ctx).toMutableList()
        var added = 0
        for (line in text.lines()) {
            val matches = KEY_PATTERN.findAll(line).toList()
            if (matches.isEmpty()) continue
            val label = matches.fold(line) { rest, match -> rest.replace(match.value, " ") }
                .trim { it.isWhitespace() || it in ",;:-#|=" }
            for (match in matches) {
                val hex = match.value.filter { it.isLetterOrDigit() }.uppercase()
                if (entries.size >= MAX_KEYS || entries.any { it.hex == hex }) continue
                entries += Entry(label.ifBlank { "导入密钥 ${entries.size + 1}" }, hex)
                added += 1
            }
        }
        if (added > 0) save(ctx, entries)
        return added
    }

    fun removeAt(ctx: Context, index: Int) {
        val entries = load(ctx).toMutableList()
        if (index !in entries.indices) return
        entries.removeAt(index)
        save(ctx, entries)
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ENTRIES).apply()
    }

    private fun save(ctx: Context, entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { array.put(JSONObject().put("label", it.label).put("hex", it.hex)) }
        prefs(ctx).edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
