package com.garnovio.app.nfc.tags

import com.garnovio.app.protocol.SourceCardReader
import com.garnovio.stubs.nfc.SampleTags
import com.garnovio.stubs.nfc.StandInTag
import com.garnovio.stubs.nfc.UltralightCard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Ultralight reader on its sample ticket, and the source reader on a tag no card reader knows. */
@RunWith(RobolectricTestRunner::class)
class UltralightAndNdefReadTest {
    @Test
    fun ultralightFromCatalog() {
        val report = readTag(SampleTags.pisaTicket())

        assertEquals(
            listOf("Pisa Ultralight", "比萨", "049B3F52A16C80"),
            listOf(report.identity.title, report.identity.city, report.identity.number),
        )
        // Pages 4 to 7, as one READ of page 4 gives them.
        val page4 = report.rawFiles.first { it.aid == "MIFARE" && it.record == 4 }
        assertEquals("380100001A2B030100C800005F1E0000", page4.hex)
    }

    @Test
    fun troikaFromTheCardTypeBitsOfPage4() {
        // Page 4 starts with the 10 card-type bits 0x117: 0100 0101 11. The catalog reads no other page for it.
        val pages = List(20) { if (it == 4) byteArrayOf(0x45, 0xC0.toByte(), 0, 0) else ByteArray(4) }

        val report = readTag(UltralightCard(byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), byteArrayOf(0, 4, 3, 1, 1, 0, 0x0B, 3), pages))

        assertEquals("Troika Ultralight", report.identity.title)
    }

    @Test
    fun plainTagShowsUidAndNdefRecord() {
        val report = SourceCardReader.buildReport(StandInTag.create(SampleTags.ndefLabel()))

        assertEquals(listOf("5A3C2B1A080104E0", "NfcV / Ndef"), listOf(report.uid, report.tech))
        assertEquals("TNF=1 · TYPE=55 · 16 B · 046578616D706C652E6F72672F746167", report.field("NDEF #1"))
        assertEquals("046578616D706C652E6F72672F746167", report.rawFiles.single().hex)
    }
}
