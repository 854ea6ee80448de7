/*
 * Keeps the user's named cards in one JSON file and holds no list in memory, so the file is the
 * only shared state. Each change (save, rename, delete) first reads the whole list through load,
 * applies its edit, rewrites every card through write, and returns the new list. The caller can
 * show that list without reading again. Cards that cannot be decoded drop out of the list the next
 * time it is written.
 */
package com.garnovio.app.data

import android.content.Context
import com.garnovio.app.model.ReadReport
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机保存的卡片：完整读取结果经 [ReportCodec] 存入 filesDir 下的 JSON 文件，新保存的排在最前。
 */
class SavedCardStore(
    context: Context,
) {
    /**
     * One fixed file under the app's private files directory holds every saved card.
     */
    private val file = File(context.filesDir, "saved_cards.json")

    /**
     * Cards come back in file order, which is newest first because save prepends.
     */
    fun load(): List<SavedCard> {
        if (!file.exists()) return emptyList()
        // A corrupt file reads as empty, like HistoryStore; one bad card is skipped on its own.
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            root.optJSONArray("cards").objects().mapNotNull { it.decodeCard() }
        }.getOrDefault(emptyList())
    }

    /**
     * Each card gets a fresh random UUID and the current wall-clock time. A name that is blank
     * after trimming, such as "   ", becomes the report's identity title.
     */
    fun save(report: ReadReport, name: String): List<SavedCard> {
        val card = SavedCard(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { report.identity.title },
            report = report,
            savedAt = System.currentTimeMillis(),
        )
        val cards = listOf(card) + load()
        write(cards)
        return cards
    }

    /**
     * An id that matches no card leaves every name unchanged, but the file is still rewritten.
     */
    fun rename(id: String, name: String): List<SavedCard> {
        // A blank name falls back to the card's default name, as the name dialog says.
        val cards = load().map { if (it.id == id) it.copy(name = name.trim().ifBlank { it.report.identity.title }) else it }
        write(cards)
        return cards
    }

    /**
     * Every card with this id is removed; an unknown id rewrites the list unchanged.
     */
    fun delete(id: String): List<SavedCard> {
        val cards = load().filterNot { it.id == id }
        write(cards)
        return cards
    }

    private fun write(cards: List<SavedCard>) {
        // Same write path as HistoryStore: a temporary file renamed over the old one, errors swallowed.
        runCatching {
            val array = JSONArray()
            cards.forEach { card ->
                array.put(
                    JSONObject()
                        .put("id", card.id)
                        .put("name", card.name)
                        .put("savedAt", card.savedAt)
                        .put("report", ReportCodec.encode(card.report)),
                )
            }
            // The root is {"version": 1, "cards": [...]}, and the decoder reads only the "cards"
            // array.
            val root = JSONObject()
                .put("version", 1)
                .put("cards", array)
            // The temporary file sits in the same directory, so the rename replaces the file in
            // place. If the rename fails, the JSON is written straight over the file and the
            // temporary copy is removed.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(root.toString(), Charsets.UTF_8)
            if (!temporary.renameTo(file)) {
                file.writeText(root.toString(), Charsets.UTF_8)
                temporary.delete()
            }
        }
    }

    /**
     * A card needs a non-blank id and a decodable "report" object, or it is dropped. A missing
     * savedAt becomes 0 through optLong.
     */
    private fun JSONObject.decodeCard(): SavedCard? {
        val id = optString("id").takeIf(String::isNotBlank) ?: return null
        val report = optJSONObject("report")?.let(ReportCodec::decode) ?: return null
        return SavedCard(
            id = id,
            name = optString("name").ifBlank { report.identity.title },
            report = report,
            savedAt = optLong("savedAt"),
        )
    }
}
