/*
 * Exercises SAVED, starting each test from saveDebitAndOpenSaved, which taps the debit card, saves
 * it under a name and opens the list from HOME. icon waits for a row's icon button before pressing
 * it, because the list may still be filling after the screen switch. The delete test checks that
 * the row icon only asks first and that the dialog's button removes the card, then follows the
 * empty state back to HOME. The last test taps the same card again with a new one-record log and
 * checks that the saved entry merges it with the two earlier records.
 */
package com.garnovio.app.ui.result

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.garnovio.app.ui.AppScreen
import com.garnovio.stubs.nfc.CardBytes.ascii
import com.garnovio.stubs.nfc.CardBytes.bcd
import com.garnovio.stubs.nfc.CardBytes.hex
import com.garnovio.stubs.nfc.CardBytes.join
import com.garnovio.stubs.nfc.SampleCards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SAVED: the list, open, rename, delete after the confirm dialog, the empty state and the ledger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class SavedCardsScreenTest : AppUnderTest() {
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    /** A row's icon button; waits for it, as the list may still be settling after the screen switch. */
    private fun icon(description: String) {
        // Up to 15 s; onNodeWithContentDescription below then needs exactly one match, which holds
        // with one saved card.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /** Taps the debit card, saves it as [name] and opens SAVED from HOME. */
    private fun saveDebitAndOpenSaved(name: String) {
        start()
        tap(SampleCards.bankDebit())
        click("保存")
        answerDialog(name)
        // Waits for the save to land before leaving RESULT, so SAVED has the card to show.
        waitFor { it.savedCards.size == 1 }
        // From RESULT back to HOME, where "我的卡包" opens SAVED.
        back()
        click("我的卡包")
        waitFor { it.screen == AppScreen.SAVED }
    }

    @Test
    fun listShowsProtocolStatusNameAndMaskedNumberAndOpens() {
        saveDebitAndOpenSaved("工资卡")
        // Each text is also the assertion's message, so a failure names what was missing.
        listOf("银联 PBOC", "有效", "工资卡").forEach { assertTrue(it, shown(it)) }
        // Matched as a substring, since the row's text holds the masked number together with other
        // text.
        assertTrue(shown("622848 **** 8292", substring = true))

        click("工资卡")
        waitFor { it.screen == AppScreen.RESULT }
        assertEquals("工资卡", state.savedName)
        back()
        waitFor { it.screen == AppScreen.SAVED }
    }

    @Test
    fun renameFromTheList() {
        saveDebitAndOpenSaved("工资卡")
        icon("重命名")
        answerDialog("旅行卡")
        waitFor { it.savedCards.single().name == "旅行卡" }
        assertTrue(shown("旅行卡"))
    }

    @Test
    fun deleteAfterConfirmThenEmptyStateLeadsToReading() {
        saveDebitAndOpenSaved("工资卡")
        icon("删除")
        // The row icon only opened the confirm dialog: nothing is deleted yet.
        assertEquals(1, state.savedCards.size)
        // The dialog's own "删除" button, told apart from the row icon of the same label.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitFor { it.savedCards.isEmpty() }

        // The empty state's button, which leads to HOME.
        click("去读取 / 解析")
        waitFor { it.screen == AppScreen.HOME }
    }

    @Test
    fun twoReadsOfTheSameCardAddUpInTheSavedReport() {
        saveDebitAndOpenSaved("工资卡")
        // From SAVED back to HOME, ready for the next tap.
        back()
        // The same card tapped later: its log now holds one newer record only.
        val later = join(bcd("240402"), bcd("190000"), bcd("000000004600"), bcd("000000000000"), hex("0156"),
            hex("0156"), ascii("YIXIAN NOODLE BAR", 20), hex("00"), hex("0013"))
        // This time the card's log holds only the new record; the saved entry must keep the two
        // earlier ones as well.
        tap(SampleCards.bankDebit(listOf(later)))
        back()
        click("我的卡包")
        waitFor { it.screen == AppScreen.SAVED }
        // 2 records from the first save plus 1 new one gives "3 条交易" on the saved row.
        assertTrue(shown("3 条交易", substring = true))

        click("工资卡")
        waitFor { it.screen == AppScreen.RESULT }
        // Compared as sets, so the order in which the merged transactions are listed does not
        // matter.
        assertEquals(
            setOf("YIXIAN NOODLE BAR", "HUANGSHAN BOOKSTORE", "TUNXI TEA HOUSE"),
            state.report!!.transactions.map { it.subtitle }.toSet(),
        )
    }
}
