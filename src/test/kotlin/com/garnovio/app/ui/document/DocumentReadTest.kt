/*
 * Launches MainActivity, opens the document screen from HOME, fills its form through the Compose
 * test APIs, and checks ReaderViewModel's documentInput and the text on screen. documentInput
 * holds a pending read: it is set when the form passes its checks and stays null after bad input,
 * back, return-to-edit and a read that reached RESULT. Taps send the sample passport chip to the
 * shadow NFC adapter, and since the read runs asynchronously, tests wait on state for up to 20 s.
 * openDocument must run first because scenario and viewModel are lateinit.
 */
package com.garnovio.app.ui.document

import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.MainActivity
import com.garnovio.app.launchApp
import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.DocumentKind
import com.garnovio.app.readerViewModel
import com.garnovio.app.ui.AppScreen
import com.garnovio.app.ui.ReaderViewModel
import com.garnovio.app.waitForState
import com.garnovio.stubs.nfc.SampleCards
import com.garnovio.stubs.nfc.StandInTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DOCUMENT from the running app: the form's checks, a tap of the sample passport to RESULT, cancel. */
@RunWith(RobolectricTestRunner::class)
class DocumentReadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: ReaderViewModel

    @After
    fun tearDown() = scenario.close()

    /** Starts the app with NFC present (on or off) and opens DOCUMENT from HOME. */
    private fun openDocument(nfcOn: Boolean = true) {
        // Quiet: the start-up update notice's snackbar would cover "去开启".
        scenario = launchApp(nfcOn = nfcOn, quiet = true)
        viewModel = scenario.readerViewModel()
        compose.onNodeWithText("读取证件").performClick()
        compose.waitForIdle()
        // This fails early if the click did not open DOCUMENT, before any form helper runs.
        assertEquals(AppScreen.DOCUMENT, viewModel.state.value.screen)
    }

    /** Types the number and the two dates (digits only: the mask adds the dashes) and presses the start button. */
    private fun fill(number: String, birth: String, expiry: String) {
        // Both date fields show the same placeholder, so the order matters: birth is typed first
        // into the first empty one, then expiry into the next.
        type("机读区第一行", number)
        type("YYYY-MM-DD", birth)
        type("YYYY-MM-DD", expiry)
        compose.onNodeWithText("开始读取").performClick()
        compose.waitForIdle()
    }

    /** Types into the first empty field showing [placeholder]; the two dates share one, so birth goes first. */
    private fun type(placeholder: String, text: String) {
        // Empty text types nothing, leaving the field blank, which is how the missing-number error
        // is reached.
        if (text.isEmpty()) return
        // A field matches only while its placeholder shows, meaning while it is empty, so onFirst
        // lands on the next unfilled one. The unmerged tree is searched because there the
        // placeholder is a descendant of the field.
        compose.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)
            .onFirst()
            .performScrollTo()
            .performTextInput(text)
    }

    private fun tap() = scenario.onActivity {
        shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(StandInTag.create(SampleCards.passport()))
    }

    private fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun emptyNumberAndImpossibleDateShowErrorsAndStartNothing() {
        openDocument()
        // An empty number and month 13: the number error appears, and no read is pending.
        fill("", "19881312", "20310922")
        compose.onNodeWithText("请填写机读区中的证件号码（至少 5 位）").assertExists()
        assertNull(viewModel.state.value.documentInput)

        type("机读区第一行", "la0417356")
        // Lowercase input is shown upper-cased, and the eight digits 19881312 are masked into
        // 1988-13-12.
        compose.onNodeWithText("LA0417356").assertExists()
        compose.onNodeWithText("1988-13-12").assertExists()
        compose.onNodeWithText("开始读取").performClick()
        compose.waitForIdle()
        // With the number now valid, the impossible month 13 gives the birth-date error, and still
        // nothing starts.
        compose.onNodeWithText("出生日期格式应为 YYYY-MM-DD").assertExists()
        assertNull(viewModel.state.value.documentInput)
    }

    @Test
    fun samplePassportReadsToResultWithThePhoto() {
        openDocument()
        // The passport kind is chosen so that the expected DocumentInput and the passport prompt
        // match.
        compose.onNodeWithText(DocumentKind.PASSPORT.display).performClick()
        fill(SampleCards.PASSPORT_NUMBER, "19880412", "20310922")
        assertEquals(
            DocumentInput(
                DocumentKind.PASSPORT, SampleCards.PASSPORT_NUMBER, SampleCards.PASSPORT_BIRTH,
                SampleCards.PASSPORT_EXPIRY,
            ),
            viewModel.state.value.documentInput,
        )
        compose.onNodeWithText("请将护照贴近手机背面").assertExists()

        tap()
        // The read runs asynchronously over many chip exchanges, so the test waits on state with a
        // 20 s limit.
        compose.waitForState(viewModel, 20_000) { it.screen == AppScreen.RESULT }
        compose.onNodeWithText("电子护照").assertExists()
        compose.onNodeWithText("LINWOOD").assertExists()
        compose.onNodeWithText("TESSA MAY").assertExists()
        compose.onNodeWithContentDescription("证件照片").assertExists()
        assertNull(viewModel.state.value.documentInput)
    }

    @Test
    fun wrongNumberGivesTheBacFailure() {
        openDocument()
        // A number the sample chip does not match: the read still ends on RESULT, but as an
        // unfinished read without a photo.
        fill("LA0417357", "19880412", "20310922")
        tap()
        compose.waitForState(viewModel, 20_000) { it.screen == AppScreen.RESULT }
        compose.onNodeWithText("电子证件读取未完成").assertExists()
        compose.onAllNodesWithText("与芯片记录不一致", substring = true).onFirst().assertExists()
        compose.onNodeWithContentDescription("证件照片").assertDoesNotExist()
    }

    @Test
    fun backAndReturnToEditCancelThePendingRead() {
        openDocument()
        fill(SampleCards.PASSPORT_NUMBER, "19880412", "20310922")
        // Back while waiting for the chip keeps DOCUMENT open but drops the pending input.
        back()
        assertEquals(AppScreen.DOCUMENT, viewModel.state.value.screen)
        assertNull(viewModel.state.value.documentInput)

        fill(SampleCards.PASSPORT_NUMBER, "19880412", "20310922")
        compose.onNodeWithText("返回修改").performClick()
        compose.waitForIdle()
        assertNull(viewModel.state.value.documentInput)
        // With nothing pending, a tapped chip is put back rather than read.
        tap()
        compose.waitForIdle()
        // The screen stays on DOCUMENT with the start button shown, so the tap started no read.
        assertEquals(AppScreen.DOCUMENT, viewModel.state.value.screen)
        compose.onNodeWithText("开始读取").assertExists()
    }

    @Test
    fun nfcOffWaitingViewOpensNfcSettings() {
        openDocument(nfcOn = false)
        // With NFC off, the waiting view shows the off notice, and its button must open the system
        // NFC settings.
        fill(SampleCards.PASSPORT_NUMBER, "19880412", "20310922")
        compose.onNodeWithText("NFC 未开启").assertExists()
        compose.onNodeWithText("去开启").performClick()
        scenario.onActivity {
            // nextStartedActivity returns the intent the activity started, so the settings action
            // is checked without leaving the test.
            assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(it).nextStartedActivity?.action)
        }
    }
}
