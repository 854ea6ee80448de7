/*
 * Feeds the transaction ledger two reads of one card, each with a single ride. The ledger merges
 * them into one list and marks the ride that is missing from the newest read as archived. A note
 * is stored against a transaction's fingerprint. Reading back through a new store, overlayReport
 * adds both the archived ride and its note to a read that contains only the newer ride.
 */
package com.garnovio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two reads of one card accumulate in the ledger, and a note on a transaction outlives the store. */
@RunWith(RobolectricTestRunner::class)
class TransactionLedgerStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each read shares uid, tech, scan time and identity, so both count as the same card. Only the
     * transactions differ.
     */
    private fun read(vararg transactions: TransactionInfo) = ReadReport(
        uid = "04A1B2C3",
        tech = "IsoDep",
        scannedAtEpochMs = 1L,
        identity = CardIdentity(title = "交通联合卡", category = CardCategory.TRANSIT),
        transactions = transactions.toList(),
    )

    /**
     * The rides differ only in id, date and terminal. Amount, time, direction and title are
     * shared.
     */
    private fun ride(id: String, date: String) = TransactionInfo(
        id = id, date = date, time = "08:00:00", amountCents = 200L,
        direction = TransactionDirection.SPEND, title = "黄山站", terminal = "T$id",
    )

    @Test
    fun readsAccumulateAndNoteSurvives() {
        val store = TransactionLedgerStore(context)
        val older = ride("1", "2026-10-01")
        val newer = ride("2", "2026-10-02")
        store.mergeReport(read(older))
        val merged = store.mergeReport(read(newer))
        // The newer ride comes first and is not archived, while the older ride appears only in the
        // earlier read and is archived.
        assertEquals(listOf(false, true), merged.transactions.map { it.archived })
        // The note is keyed by the older ride's fingerprint, not its position in the list.
        store.setNote(merged, older.fingerprint(), "出差")

        // A new store instance reads the ledger from disk, so this checks persistence and not
        // memory.
        val again = TransactionLedgerStore(context).overlayReport(read(newer))
        assertEquals(listOf("2", "1"), again.transactions.map { it.id })
        assertEquals(listOf(null, "出差"), again.transactions.map { it.note })
    }
}
