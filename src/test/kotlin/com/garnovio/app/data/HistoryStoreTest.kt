/*
 * Writes two demo reads to the history store, then loads them through new store instances to prove
 * the values come from disk. Numbers keep their first six and last four digits, for example
 * "310499 **** 3456". The city code stays unmasked, and raw transaction bytes are gone.
 */
package com.garnovio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Read history on disk: numbers and number-like fields are masked, raw transaction bytes dropped. */
@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun addLoadDeleteClearKeepOnlyMaskedValues() {
        val store = HistoryStore(context)
        store.add(DemoCards.create(DemoCard.TRANSIT))
        // The list from add is expected to start with the entry just added, so this takes the bank
        // read's id.
        val bankId = store.add(DemoCards.create(DemoCard.BANK)).first().id

        // load() puts the older transit read last.
        val transit = HistoryStore(context).load().last()
        assertEquals("310499 **** 3456", transit.number)
        assertEquals("000310 **** 3456", transit.fields.single { it.label == "应用序列号" }.value)
        assertEquals("3710", transit.fields.single { it.label == "城市代码" }.value)
        assertTrue(transit.transactions.all { it.rawHex == null })

        store.delete(transit.id)
        // After the delete, only the bank entry is left on disk.
        assertEquals(listOf(bankId), HistoryStore(context).load().map { it.id })
        store.clear()
        assertTrue(HistoryStore(context).load().isEmpty())
    }
}
