/*
 * Reads the sample passport chip through readStandIn with document details, meaning number, birth
 * date and expiry, from which the access keys are derived. With the right number, the read passes
 * basic access control and then secure messaging, returning names, sex, nationality, the two
 * 44-character MRZ lines and the face JPEG. One chip puts a fake BMP header before the JPEG, and
 * the photo must still come through. A wrong number ends in an incomplete report with no photo.
 */
package com.garnovio.app.nfc

import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.DocumentKind
import com.garnovio.stubs.nfc.PassportChip
import com.garnovio.stubs.nfc.SampleCards
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassportReadTest {
    /**
     * Only the document number varies between tests. The birth and expiry dates come from the
     * sample.
     */
    private fun input(number: String) = DocumentInput(
        DocumentKind.PASSPORT, number, SampleCards.PASSPORT_BIRTH, SampleCards.PASSPORT_EXPIRY,
    )

    @Test
    fun bacThenSecureMessagingReadsMrzAndPhoto() {
        val report = readStandIn(SampleCards.passport(), input(SampleCards.PASSPORT_NUMBER))
        val identity = report.identity
        val values = identity.fields.map { it.value }

        assertEquals(
            listOf("电子护照", SampleCards.PASSPORT_NUMBER, "2031-09-22"),
            listOf(identity.title, identity.number, identity.validTo),
        )
        assertTrue(values.toString(), values.containsAll(listOf("LINWOOD", "TESSA MAY", "女", "新西兰")))
        // The MRZ is expected in the fields as lines of 44 characters.
        assertTrue(values.containsAll(SampleCards.PASSPORT_MRZ.chunked(44)))
        assertArrayEquals(SampleCards.FACE_JPEG, report.photoJpeg)
        assertEquals(false, report.partial)
    }

    @Test
    fun bmpMarkerWithAHugeSizeDoesNotHideThePhoto() {
        // A BMP signature followed by a huge size, placed ahead of the real JPEG in the photo
        // data.
        val bmp = byteArrayOf('B'.code.toByte(), 'M'.code.toByte(), -1, -1, -1, 0x7F)
        val chip = PassportChip(byteArrayOf(8, 1, 2, 3), SampleCards.PASSPORT_MRZ, bmp + SampleCards.FACE_JPEG, "LINWOOD<<TESSA MAY")

        // The photo that comes back must be exactly the JPEG that follows the fake header.
        assertArrayEquals(SampleCards.FACE_JPEG, readStandIn(chip, input(SampleCards.PASSPORT_NUMBER)).photoJpeg)
    }

    @Test
    fun wrongDocumentNumberIsRefusedByTheChip() {
        // A wrong document number gives keys the chip will not accept.
        val report = readStandIn(SampleCards.passport(), input("LA0417357"))

        assertEquals("电子证件读取未完成", report.identity.title)
        // The note is used as the assertion message and must say the number does not match the
        // chip's record.
        assertTrue(report.identity.note.orEmpty(), report.identity.note.orEmpty().contains("与芯片记录不一致"))
        assertEquals(null, report.photoJpeg)
    }
}
