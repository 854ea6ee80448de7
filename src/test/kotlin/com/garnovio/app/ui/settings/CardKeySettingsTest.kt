/*
 * Tests the MIFARE key store in SETTINGS through AppDriver. paste opens the paste dialog, types
 * the text and presses the dialog's import button. keys reads the list from the view model's
 * state. The file test registers the document's text with Robolectric's content resolver before
 * launch, answers the picker's intent with that URI, and also checks CardKeyStore.load, so
 * removals must reach storage and not only the screen. Deleting a single key takes no confirm,
 * while clearing all goes through a dialog.
 */
package com.garnovio.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garnovio.app.protocol.CardKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SETTINGS' imported MIFARE keys: pasted text, a picked file, remove one, clear all after the confirm. */
@RunWith(RobolectricTestRunner::class)
class CardKeySettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @After
    fun tearDown() = app.close()

    private fun paste(text: String) {
        app.tap("粘贴密钥")
        // The paste dialog's only text field.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The dialog's "导入" button, not a row of the same label under it.
        app.inDialog("导入").performClick()
        compose.waitForIdle()
    }

    private fun keys() = app.viewModel.state.value.cardKeys

    @Test
    fun pastedKeysAreListedAndTextWithoutAKeyAddsNothing() {
        app.launch()
        app.openSettings()
        // Two lines: a key followed by a label, and a key written with colons, which is listed
        // without them as FFFFFFFFFFFF.
        paste("A0A1A2A3A4A5 宿舍门禁\nFF:FF:FF:FF:FF:FF")
        compose.onNodeWithText("已导入 2 把密钥，仅保存在本机").assertExists()
        compose.onNodeWithText("宿舍门禁").assertExists()
        // The count in this row follows the 2 keys just added.
        compose.onNodeWithText("导入密钥 2").assertExists()
        assertEquals(listOf("A0A1A2A3A4A5", "FFFFFFFFFFFF"), keys().map { it.hex })

        // "12345" holds 5 hex digits, not 12, so nothing is added and the count stays at 2.
        paste("没有密钥 12345")
        compose.onNodeWithText("未识别到 12 位十六进制密钥").assertExists()
        assertEquals(2, keys().size)
    }

    @Test
    fun aPickedFileIsImportedThenOneRemovedThenAllCleared() {
        // The document picker's answer: a content URI that the app reads through its content resolver.
        val uri = Uri.parse("content://com.garnovio.test.documents/keys.txt")
        // Registered on the application's content resolver, which the activity shares, before the
        // app starts.
        shadowOf(app.context.contentResolver).registerInputStream(uri, "B0B1B2B3B4B5 门禁\nC0C1C2C3C4C5 会员\n".byteInputStream())
        app.launch()
        app.openSettings()
        app.tap("从文件导入")
        app.scenario.onActivity {
            // The intent the app started for a result, taken from Robolectric's record of it.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            // RESULT_OK with the URI as data is delivered to the app as the picked document.
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
        // Each label is the text after its key on the same line.
        assertEquals(listOf("门禁", "会员"), keys().map { it.label })
        // The import message's snackbar times out, so it no longer covers the rows at the bottom of the screen.
        compose.mainClock.advanceTimeBy(5_000)

        // Brings the key rows into view, since SETTINGS is taller than the screen.
        app.scrollTo("门禁")
        // The first "删除" belongs to the first row, "门禁"; it removes the key with no confirm.
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.waitForIdle()
        assertEquals(listOf("会员"), keys().map { it.label })
        // Only 1 key left in storage, not just on screen.
        assertEquals(1, CardKeyStore.load(app.context).size)

        // Clearing asks first; the dialog's "全部清除" does it.
        app.tap("清空密钥库")
        app.inDialog("全部清除").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("会员").assertDoesNotExist()
        // The store is empty too, not only the list on screen.
        assertEquals(0, CardKeyStore.load(app.context).size)
    }
}
