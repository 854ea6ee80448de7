/*
 * Loads the asset tables through Robolectric's application context and checks lookups against
 * known card numbers and codes. BankBins.fromAssets takes flags that decide whether product names
 * and the global table are loaded, and lookup returns a match holding the bin and an ambiguous
 * flag. TransitDatabase.get resolves names from a type code, "TU" here, plus a city code. One test
 * fails a load through a context whose assets throw, then checks that a normal load afterwards
 * still works.
 */
package com.garnovio.app.data

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped tables under assets/data load and resolve the sample cards' BINs, city and stations. */
@RunWith(RobolectricTestRunner::class)
class AssetTablesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bankBinsResolveLocalAndGlobalPrefixes() {
        val bins = BankBins.fromAssets(context, includeProductNames = true, includeGlobal = true)
        // The 19-digit number with prefix 622848 resolves from the local table, which records the
        // expected length as 19.
        val local = bins.lookup("6228480000000000000")!!.bin
        assertEquals("中国农业银行", local.bankName)
        assertEquals("借记卡", local.cardTypeName)
        assertEquals(19, local.expectedLength)
        assertEquals("金穗借记卡", local.productName)
        // A 16-digit number resolves to the global entry for prefix 476173, which is flagged as
        // global.
        val global = bins.lookup("4761739001010010")!!.bin
        assertEquals("476173", global.prefix)
        assertEquals("Visa", global.brand)
        assertTrue(global.global)
    }

    @Test
    fun aFailedLoadIsNotKept() {
        // getAssets throws on every call, so any load through this context fails.
        val unreadable = object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = throw IllegalStateException("storage unavailable")
        }
        // The result is thrown away. The call must still return, because an exception would fail
        // the test.
        BankBins.fromAssets(unreadable, includeProductNames = true)

        // A normal load straight after the failed one must still give the product name, so the
        // failure is not kept for later calls.
        assertEquals("金穗借记卡", BankBins.fromAssets(context, includeProductNames = true).lookup("6228480000000000000")?.bin?.productName)
    }

    @Test
    fun negativeGlobalRefMarksAnAmbiguousPrefix() {
        val bins = BankBins.fromAssets(context, includeProductNames = true, includeGlobal = true)
        // This number's prefix is expected to come back ambiguous, while 476173 above is not.
        val match = bins.lookup("4242424242424242")!!
        assertTrue(match.ambiguous)
        assertEquals("Visa", match.bin.brand)
        assertFalse(bins.lookup("4761739001010010")!!.ambiguous)
    }

    @Test
    fun transitDatabaseResolvesHuangshan() {
        val db = TransitDatabase.get(context)
        // City code 3710 under type TU resolves to 黄山 in 安徽省.
        assertEquals("黄山", db.cityName("TU", "3710"))
        assertEquals("安徽省", db.provinceName("TU", "3710"))
        // A journey record's 7-byte station code field, and a fare record's 6-byte terminal.
        assertEquals("黄山站", db.resolveStation("TU", "3710", listOf("01010000000000"))?.station)
        assertEquals("屯溪老街", db.resolveStation("TU", "3710", listOf("371000123456"))?.station)
    }
}
