/*
 * Saves two reports, renames one, deletes the other, then reads the store back through a new
 * instance. The kept entry must have its id, its new name and a report equal to the one saved.
 */
package com.garnovio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved cards keep the full report on disk through save, rename and delete. */
@RunWith(RobolectricTestRunner::class)
class SavedCardStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun saveRenameDeleteSurviveANewStore() {
        val store = SavedCardStore(context)
        val transit = DemoCards.create(DemoCard.TRANSIT)
        val bank = DemoCards.create(DemoCard.DUAL_VISA)
        // A name of only blank space falls back to the card's title.
        val first = store.save(transit, " ").single()
        assertEquals(transit.identity.title, first.name)
        // save returns the list with the new entry first.
        val second = store.save(bank, "我的信用卡").first()
        store.rename(first.id, "公交卡")
        store.delete(second.id)

        val reloaded = SavedCardStore(context).load().single()
        assertEquals(first.id, reloaded.id)
        assertEquals("公交卡", reloaded.name)
        // Equality checks every field of the report after it has been saved to disk and read back.
        assertEquals(transit, reloaded.report)
    }
}
