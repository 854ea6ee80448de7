/*
 * Checks RESULT for a tapped debit card and for HOME's demo cards, using AppUnderTest's start,
 * tap, click and dialog helpers. tap returns once the read has ended on RESULT, so each test can
 * read state.report right after it. The note test closes the app and starts it again, so the new
 * view model must find the note in storage rather than in memory. The copy test rebuilds the
 * expected text with buildDiagnosticText from the same report, its transactions and BuildConfig's
 * version, so it follows any change in that format. The demo test walks every DemoCard tile and
 * checks that none of them reaches history or the ledger.
 */
package com.garnovio.app.ui.result

import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.garnovio.app.BuildConfig
import com.garnovio.app.data.DemoCard
import com.garnovio.app.data.DemoCards
import com.garnovio.app.data.buildDiagnosticText
import com.garnovio.app.ui.AppScreen
import com.garnovio.stubs.nfc.SampleCards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** RESULT from a tap and from HOME's demo cards: number, save, notes, copy and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class ResultScreenTest : AppUnderTest() {
    @Test
    fun tapOnHomeShowsBankAndMaskedNumberThenFullNumber() {
        start()
        tap(SampleCards.bankDebit())
        assertTrue(shown("中国农业银行", substring = true))
        // The masked form keeps the first 6 and last 4 digits; the full number stays hidden until
        // "显示完整" is pressed.
        assertTrue(shown("622848 **** 8292"))
        assertFalse(shown(SampleCards.BANK_PAN))

        click("显示完整")
        assertTrue(shown(SampleCards.BANK_PAN))
        // Back from a RESULT reached by a tap goes straight to HOME.
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(AppScreen.HOME, state.screen)
    }

    @Test
    fun blankNameFallsBackAndSecondSaveRenames() {
        start()
        tap(SampleCards.bankDebit())
        // Taken before saving: it is the name expected when the dialog is left blank.
        val title = state.report!!.identity.title
        click("保存")
        answerDialog("")
        waitFor { it.savedCards.size == 1 }
        assertEquals(title, state.savedCards.single().name)

        // Once the card is saved the button reads "重命名"; singleOrNull in the wait below also
        // proves the rename changed the one entry rather than adding a second.
        click("重命名")
        answerDialog("工资卡")
        waitFor { it.savedCards.singleOrNull()?.name == "工资卡" }
        // savedName follows the open report's saved entry, so the renamed title shows at once.
        assertEquals("工资卡", state.savedName)
        assertTrue(shown("工资卡"))
    }

    @Test
    fun noteIsKeptAndShownAgainByANewViewModel() {
        start()
        tap(SampleCards.bankDebit())
        // A transaction row is found by part of its merchant text; tapping it opens the note
        // dialog.
        click("TUNXI TEA HOUSE", substring = true)
        answerDialog("茶馆")
        // Waits for the note to reach the report's transaction before looking for the "备注：" line.
        waitFor { it.report!!.transactions.any { tx -> tx.note == "茶馆" } }
        assertTrue(shown("备注：茶馆"))

        // A new activity and view model over the same files: the note shown after the second tap
        // must come from what the first run stored.
        closeApp()
        start()
        tap(SampleCards.bankDebit())
        assertTrue(shown("备注：茶馆"))
    }

    @Test
    fun copyPutsTheDiagnosticTextOnTheClipboard() {
        start()
        tap(SampleCards.bankDebit())
        click("复制报告")
        val report = state.report!!
        // The clipboard is read through the application, which holds the same clipboard service
        // the app writes to.
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals(
            buildDiagnosticText(report, report.transactions, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            clip!!.getItemAt(0).text.toString(),
        )
    }

    @Test
    fun demoCardsOpenTheirResultAndAreNotSaved() {
        start()
        // The tiles' labels are blank in this build, so they are found as clickable nodes with empty text.
        val tiles = compose.onAllNodes(hasClickAction() and hasText(""))
        // Exactly one clickable node with empty text for each DemoCard entry; the loop below
        // assumes their order matches the entries' order.
        assertEquals(DemoCard.entries.size, tiles.fetchSemanticsNodes().size)
        DemoCard.entries.forEachIndexed { index, card ->
            tiles[index].performClick()
            waitFor { it.screen == AppScreen.RESULT }
            // The report is marked as a demo, which is what keeps the save button away.
            assertTrue(state.report!!.demo)
            assertTrue(shown(DemoCards.create(card).identity.title))
            assertFalse(shown("保存"))
            compose.onNodeWithContentDescription("返回").performClick()
            waitFor { it.screen == AppScreen.HOME }
        }
        // After every demo result was opened, history and the ledger are both still empty.
        assertTrue(state.history.isEmpty())
        assertEquals(0, state.ledgerCardCount)
    }
}
