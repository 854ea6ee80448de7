/*
 * Feeds pasted text to CardKeyStore.add, which returns how many new keys it stored, and checks the
 * result through load and keysFor. The counts assume the store starts empty in each test.
 */
package com.garnovio.app.protocol

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Import rules of the device key store: what counts as a key, labels, duplicates and the cap. */
@RunWith(RobolectricTestRunner::class)
class CardKeyStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun twoKeysOneLabelledAreAddedAndMarkedImported() {
        // Colons are dropped, lowercase becomes uppercase, and text after the key becomes its
        // label, while the second line stays unlabelled.
        assertEquals(2, CardKeyStore.add(context, "A0:A1:A2:A3:A4:A5 宿舍门禁\nabcdeffedcba"))
        val entries = CardKeyStore.load(context)
        assertEquals(listOf("A0A1A2A3A4A5", "ABCDEFFEDCBA"), entries.map { it.hex })
        assertEquals("宿舍门禁", entries[0].label)
        assertTrue(CardKeyStore.keysFor(context).all { it.source.startsWith("本机导入") })
    }

    @Test
    fun textWithoutAKeyAndDuplicatesAddNothing() {
        // "1234" has 4 digits and A0A1A2A3A4 has 10 hex digits, so neither is a 12-digit key and
        // nothing is added.
        assertEquals(0, CardKeyStore.add(context, "门禁 1234\nA0A1A2A3A4"))
        assertEquals(1, CardKeyStore.add(context, "FFFFFFFFFFFF"))
        // The dashed lowercase form normalises to the key already stored, so it counts as a
        // duplicate and adds 0.
        assertEquals(0, CardKeyStore.add(context, "ff-ff-ff-ff-ff-ff 重复"))
        assertEquals(1, CardKeyStore.load(context).size)
    }

    @Test
    fun atMostThirtyTwoKeysAreKept() {
        // 40 distinct keys, from 000000000001 to 000000000028 (hex for 40), each 12 hex digits, of
        // which add keeps 32.
        val text = (1..40).joinToString("\n") { "%012X".format(it) }
        assertEquals(32, CardKeyStore.add(context, text))
        assertEquals(32, CardKeyStore.load(context).size)
    }
}
