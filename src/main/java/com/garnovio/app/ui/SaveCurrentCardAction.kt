/*
 * Saves the open report as a named card, or renames the card when it already has an id. It then
 * refreshes the saved list and the open card's id and name in the view model's state.
 */
package com.garnovio.app.ui

import com.garnovio.app.model.ReadReport
import kotlinx.coroutines.flow.update

/**
 * 合并账本后保存或重命名当前卡片，任何一步失败都回退到已有数据。
 */
internal class SaveCurrentCardAction(
    private val report: ReadReport,
    private val model: ReaderViewModel,
    private val existingId: String?,
    private val name: String,
) {
    suspend operator fun invoke() {
        val mergedReport = runCatching { model.ledgerStore.mergeReport(report) }.getOrDefault(report)
        val cards = runCatching {
            if (existingId != null) {
                model.savedCardStore.rename(existingId, name)
            } else {
                model.savedCardStore.save(mergedReport, name)
            }
        }.getOrElse {
            model.showMessage("保存失败")
            return
        }
        // For a rename, the card with that id is picked. Otherwise, or if that card is absent, the
        // first card of the returned list supplies the new id and name.
        val current = cards.firstOrNull { it.id == existingId }
            ?: cards.firstOrNull()
        val enrichedCards = runCatching { model.withLedger(cards) }.getOrDefault(cards)
        model._state.update { s ->
            s.copy(
                savedCards = enrichedCards,
                savedId = current?.id ?: s.savedId,
                savedName = current?.name ?: s.savedName,
                message = "已保存到本机",
            )
        }
    }
}
