package com.garnovio.app.nfc.tags

import android.nfc.tech.NfcF
import com.garnovio.app.protocol.FelicaFrames
import com.garnovio.app.protocol.Hex
import com.garnovio.stubs.nfc.SampleTags
import com.garnovio.stubs.nfc.StandInTag
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One read per FeliCa reader, each on its sample card through NfcF and NfcFTransport. */
@RunWith(RobolectricTestRunner::class)
class FelicaReadTest {
    @Test
    fun octopusBalance() {
        val report = readTag(SampleTags.octopus())

        assertEquals(
            listOf("八达通", "0127041A3B5C7D9E", 12340L, "HKD"),
            listOf(report.identity.title, report.identity.number, report.balanceCents, report.primaryWallet?.currency),
        )
    }

    @Test
    fun pollingForTheOctopusSystemIsAnswered() {
        val nfcF = NfcF.get(StandInTag.create(SampleTags.octopus())).apply { connect() }

        // System 8008 goes out high byte first; the card answers with its IDm.
        assertEquals("0127041A3B5C7D9E", Hex.string(nfcF.transceive(FelicaFrames.polling(0x8008)).copyOfRange(2, 10)))
    }

    @Test
    fun suicaBalanceAndHistory() {
        val report = readTag(SampleTags.suica())

        assertEquals(
            listOf("Suica / PASMO", 123400L, "JPY"),
            listOf(report.identity.title, report.balanceCents, report.primaryWallet?.currency),
        )
        // Three history blocks give two entries: the oldest has no earlier balance to take its amount from.
        assertEquals(
            listOf("2024-06-03 16600 SPEND 日本铁路乘车", "2024-06-02 100000 TOP_UP Suica / PASMO 充值"),
            report.transactions.map { "${it.date} ${it.amountCents} ${it.direction} ${it.title}" },
        )
    }

    @Test
    fun globalFelicaFromCatalog() {
        val report = readTag(SampleTags.kmt())

        assertEquals(
            listOf("KMT", "雅加达", "0116030012345678"),
            listOf(report.identity.title, report.identity.city, report.identity.number),
        )
        // Every catalog service answers Request Service and gives its block 0.
        assertEquals("3 / 3 项", report.field("公开服务"))
        assertEquals("30303332303031323334353637383930", report.rawFiles.first { it.sfi == 0x300B }.hex)
    }
}
