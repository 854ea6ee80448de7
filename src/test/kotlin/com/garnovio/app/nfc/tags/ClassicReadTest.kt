/*
 * Reads simulated MIFARE Classic cards through readTag and checks what the Classic readers put
 * into the ReadReport: identity, balance, transactions, readable-sector counts and warnings. Each
 * test builds its card from SampleTags. The only state that crosses from setup to the read is the
 * campus key, which one test stores with CardKeyStore.add and hands back to the reader through
 * keysFor.
 */
package com.garnovio.app.nfc.tags

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnovio.app.protocol.CardKeyStore
import com.garnovio.stubs.nfc.SampleTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One read per MIFARE Classic reader, each on its sample card through MifareClassic and MifareClassicTransport. */
@RunWith(RobolectricTestRunner::class)
class ClassicReadTest {
    @Test
    fun easyCardBalanceAndRecords() {
        val report = readTag(SampleTags.easyCard())

        // Comparing two lists, not separate assertions, puts every mismatching field into one
        // failure message.
        assertEquals(
            listOf("悠游卡", "9A3C51E7", 46200L, "TWD"),
            listOf(report.identity.title, report.identity.number, report.balanceCents, report.primaryWallet?.currency),
        )
        // Entries are expected newest first, and each line joins date, time, amount in cents,
        // direction and title, so a wrong order also fails.
        assertEquals(
            listOf(
                "2024-06-03 07:45:10 1500 SPEND 公车扣款",
                "2024-06-02 18:05:20 2500 SPEND 捷运扣款",
                "2024-06-01 08:30:00 50000 TOP_UP 悠游卡加值",
            ),
            report.transactions.map { "${it.date} ${it.time} ${it.amountCents} ${it.direction} ${it.title}" },
        )
        // Sector 5 keeps the issuer's key: it is reported unread.
        assertTrue(report.warnings.any { it.startsWith("MIFARE Classic 扇区 5 无法用公开默认 Key A 读取") })
    }

    @Test
    fun globalClassicFromCatalog() {
        val report = readTag(SampleTags.goCard())

        assertEquals(
            listOf("Go card", "布里斯班", "4F219C03"),
            listOf(report.identity.title, report.identity.city, report.identity.number),
        )
        // Only sector 0 opens with a public key; the operator's sectors stay unread.
        assertEquals(
            listOf("1 / 16（公开密钥）", "MAD 公开密钥"),
            listOf(report.field("可读扇区"), report.field("公开密钥")),
        )
    }

    @Test
    fun campusSectorsOpenWithImportedKey() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The key is followed by a label, and that label comes back below as the 所用密钥 field,
        // showing which stored key opened the sectors.
        CardKeyStore.add(context, "${SampleTags.CAMPUS_KEY} 校园卡")

        // keysFor turns the stored entries into the PublicKeyLibrary keys that CardReader tries on
        // each sector.
        val report = readTag(SampleTags.campus(), CardKeyStore.keysFor(context))

        assertEquals(
            listOf("MIFARE Classic", "2 / 16：1 2", "校园卡"),
            listOf(report.identity.title, report.field("可读扇区"), report.field("所用密钥")),
        )
        // A sector dump is a raw file with aid MIFARE, and it is picked out here by sfi 1 and
        // record 0.
        val sector1 = report.rawFiles.first { it.aid == "MIFARE" && it.sfi == 1 && it.record == 0 }
        assertEquals("53323032333031353800000000000000", sector1.hex)
    }

    @Test
    fun campusSectorsWithoutTheirKeyStayUnread() {
        val report = readTag(SampleTags.campus())

        assertEquals("门禁 / 校园 / 会员卡", report.identity.title)
        // With no key given, no MIFARE raw file exists at all, so no sector beyond the public ones
        // was dumped and the report keeps this broad title.
        assertTrue(report.rawFiles.none { it.aid == "MIFARE" })
    }
}
