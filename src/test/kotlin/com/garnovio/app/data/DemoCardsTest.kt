/*
 * Builds a report for every DemoCard entry and checks the demo flag, a non-blank title, a number,
 * and the category and first protocol of each.
 */
package com.garnovio.app.data

import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every demo card builds a report marked as demo, with the identity of its card. */
@RunWith(RobolectricTestRunner::class)
class DemoCardsTest {
    @Test
    fun everyDemoCardGivesADemoReport() {
        // getValue throws for a missing key, so a new DemoCard entry fails this test until it is
        // added to the map.
        val expected = mapOf(
            DemoCard.TRANSIT to (CardCategory.TRANSIT to CardProtocol.T_UNION),
            DemoCard.BANK to (CardCategory.BANK to CardProtocol.VISA),
            DemoCard.DUAL_VISA to (CardCategory.BANK to CardProtocol.VISA),
            DemoCard.PBOC_CREDIT to (CardCategory.BANK to CardProtocol.UNIONPAY),
        )
        for (card in DemoCard.entries) {
            val report = DemoCards.create(card)
            val identity = report.identity
            assertTrue(card.name, report.demo && identity.title.isNotBlank() && identity.number != null)
            // Only the first protocol of each report is compared.
            assertEquals(card.name, expected.getValue(card), identity.category to identity.protocols.first())
        }
    }
}
