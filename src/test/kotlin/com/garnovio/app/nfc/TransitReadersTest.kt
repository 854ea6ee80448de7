/*
 * Reads one sample card per ISO-DEP transit reader and checks what each reader decodes. summary
 * packs the title, number, city, balance, primary wallet currency and the first transaction into
 * one list, so a single assertEquals compares them all and a failure shows every field at once.
 * Calypso, EZ-Link and DESFire use their own checks, because the parts that matter for them are
 * different fields, the transaction subtitles or only title and number. Balances and amounts are
 * whole units of the smallest denomination, for example 1890 for 18.90 CNY.
 */
package com.garnovio.app.nfc

import com.garnovio.app.model.TransactionDirection
import com.garnovio.stubs.nfc.SampleCards
import com.garnovio.stubs.nfc.SimulatedCard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One read per ISO-DEP transit reader, each on its sample card. */
@RunWith(RobolectricTestRunner::class)
class TransitReadersTest {
    private fun summary(card: SimulatedCard): List<Any?> {
        val report = readStandIn(card)
        // With no transactions, the last entry of the summary is null rather than an error.
        val first = report.transactions.firstOrNull()
        return listOf(
            report.identity.title, report.identity.number, report.identity.city, report.balanceCents,
            report.primaryWallet?.currency,
            first?.let { "${it.date} ${it.time} ${it.amountCents} ${it.direction} ${it.title}" },
        )
    }

    @Test
    fun cityUnion() {
        assertEquals(
            listOf("城市一卡通", "3100000012345678", "上海", 1890L, "CNY", "2024-04-02 07:15:30 150 SPEND 公共交通消费"),
            summary(SampleCards.cityUnion()),
        )
    }

    @Test
    fun localCardByDfName() {
        assertEquals(
            listOf("深圳通", "361200897", "深圳", 4560L, "CNY", "2024-05-05 09:10:12 200 SPEND 公共交通消费"),
            summary(SampleCards.shenzhenTong()),
        )
    }

    @Test
    fun calypso() {
        val report = readStandIn(SampleCards.calypso())

        assertEquals(listOf("Navigo", "000000001A2B3C4D"), listOf(report.identity.title, report.identity.number))
        // Calypso contract and event records are counted and shown raw, with 2 contract records
        // and 3 event log entries here.
        assertEquals(
            listOf("2019-06-01", "2 条（原文）", "3 条（原文）"),
            listOf("制卡日期", "合约记录", "事件日志").map { label ->
                report.identity.fields.first { it.label == label }.value
            },
        )
    }

    @Test
    fun macauPass() {
        assertEquals(
            listOf("澳门通", "88123456", "澳门", 11340L, "MOP", "2024-07-20 10:15:00 600 SPEND 澳门通公交"),
            summary(SampleCards.macauPass()),
        )
    }

    @Test
    fun tMoney() {
        assertEquals(
            listOf(
                "T-money", "1010020034567890", "首尔", 1250000L, "KRW",
                "2024-05-12 08:30:15 125000 SPEND T-money 交通消费",
            ),
            summary(SampleCards.tMoney()),
        )
    }

    @Test
    fun ezLink() {
        val report = readStandIn(SampleCards.ezLink())

        assertEquals(
            listOf("EZ-Link", "1009123456789012", 3000L),
            listOf(report.identity.title, report.identity.number, report.balanceCents),
        )
        // EZ-Link subtitles join the city with either a station pair or a bus line.
        assertEquals(
            listOf("2024-06-10 11:20:00 140 新加坡 · BGS → JUR", "2024-06-09 07:33:20 92 新加坡 · 巴士线路 12"),
            report.transactions.map { "${it.date} ${it.time} ${it.amountCents} ${it.subtitle}" },
        )
        assertEquals(TransactionDirection.SPEND, report.transactions.first().direction)
    }

    @Test
    fun desfireFromCatalog() {
        // This DESFire card is matched through the catalog, and only title and number are checked.
        val report = readStandIn(SampleCards.desfireOpal())

        assertEquals(listOf("Opal", "04A1B2C3D4E580"), listOf(report.identity.title, report.identity.number))
    }
}
