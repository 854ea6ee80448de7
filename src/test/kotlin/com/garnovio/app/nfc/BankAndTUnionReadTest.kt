/*
 * Reads the sample debit card and the sample T-Union card through readStandIn and checks the
 * decoded report. The tests cover number, bank, expiry and balance, the masked number inside one
 * application, wallets, and the transaction log with its stations. A third test cuts the card off
 * after a few exchanges and expects a partial report with a warning instead of an exception.
 */
package com.garnovio.app.nfc

import com.garnovio.app.model.TransactionDirection
import com.garnovio.stubs.nfc.SampleCards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BankAndTUnionReadTest {
    @Test
    fun debitCardReadsNumberBankExpiryCashAndLog() {
        val report = readStandIn(SampleCards.bankDebit())
        val identity = report.identity

        // The full number stays in the identity, and only the application field below is masked.
        assertEquals(SampleCards.BANK_PAN, identity.number)
        assertTrue(identity.title, identity.title.startsWith("中国农业银行"))
        assertEquals("2030-12-31", identity.validTo)
        val app = report.applications.first { it.aid == "A000000333010101" }
        // Inside the application with this AID, the number keeps its first six and last four
        // digits.
        assertEquals("622848 **** 8292", app.fields.first { it.label == "卡号" }.value)
        assertEquals(12345L, report.balanceCents)
        // Amounts are in cents, so 1280 is 12.80. The log is listed newest first.
        assertEquals(
            listOf("2024-03-18 1280 HUANGSHAN BOOKSTORE", "2024-03-15 2500 TUNXI TEA HOUSE"),
            report.transactions.map { "${it.date} ${it.amountCents} ${it.subtitle}" },
        )
        assertTrue(report.transactions.all { it.direction == TransactionDirection.SPEND })
    }

    @Test
    fun tUnionCardReadsCityBalancesAndStations() {
        val report = readStandIn(SampleCards.tUnion())

        assertEquals(listOf("黄山交通联合卡", "黄山"), listOf(report.identity.title, report.identity.city))
        assertEquals("31049914000088886666", report.identity.number)
        // The card carries two wallets, holding 23.50 and 5.00.
        assertEquals(listOf(2350L, 500L), report.wallets.map { it.balanceCents })
        // Each station name is resolved through the city code from the transit database, listed
        // newest first.
        assertEquals(
            listOf(
                "2024-06-10 08:30:00 200 屯溪老街", "2024-06-09 17:52:10 200 黄山北站",
                "2024-06-08 07:55:00 200 黄山北站",
            ),
            report.transactions.map { "${it.date} ${it.time} ${it.amountCents} ${it.station}" },
        )
    }

    @Test
    fun cardLeavingMidReadGivesPartialReport() {
        val report = readStandIn(SampleCards.tUnion(), exchangesBeforeLoss = 4)

        assertTrue(report.partial)
        // The warnings list is the assertion message, so a failure shows what was reported.
        assertTrue(report.warnings.toString(), report.warnings.any { it.startsWith("读卡中断") })
    }
}
