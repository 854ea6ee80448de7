package com.garnovio.app.ui.lab

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.MainActivity
import com.garnovio.app.launchApp
import com.garnovio.app.protocol.LabReport
import com.garnovio.app.readerViewModel
import com.garnovio.app.ui.AppScreen
import com.garnovio.app.ui.ReaderViewModel
import com.garnovio.app.waitForState
import com.garnovio.stubs.nfc.SampleCards
import com.garnovio.stubs.nfc.SampleTags
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The lab from the running app: its pages, a tap that runs the deep probe, the write test, keys and export. */
@RunWith(RobolectricTestRunner::class)
// A tall phone, so each lab page and its rows are on screen to be tapped.
@Config(qualifiers = "w411dp-h2400dp")
class LabScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: ReaderViewModel

    @After
    fun tearDown() = scenario.close()

    /** Starts the app with NFC present and on, then opens the lab from HOME. */
    private fun openLab() {
        scenario = launchApp(quiet = true)
        viewModel = scenario.readerViewModel()
        shows("深度探测、密钥库与原始数据")
        click("深度探测、密钥库与原始数据")
    }

    private fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** Answers the system document picker or save dialog the app just started with [uri], a document this test owns. */
    private fun answer(action: String, uri: Uri) {
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    /** Holds [card] to the phone and waits for the probe's report. */
    private fun tap(card: SimulatedCard): LabReport {
        val before = viewModel.state.value.labReport
        scenario.onActivity { shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(StandInTag.create(card)) }
        compose.waitForState(viewModel, 20_000) { !it.reading && it.labReport !== before }
        return viewModel.state.value.labReport!!
    }

    /** Scrolls the current page to the node with [text], failing when it is not there. */
    private fun shows(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun homeAndSettingsOpenTheLabAndBackGoesToTheMenuThenHome() {
        openLab()
        assertEquals(AppScreen.LAB, viewModel.state.value.screen)
        click("内置密钥")
        back()
        compose.onNodeWithText("读卡操作").assertExists()
        back()
        assertEquals(AppScreen.HOME, viewModel.state.value.screen)
        click("设置")
        shows("深度探测与写入测试")
        click("深度探测与写入测试")
        assertEquals(AppScreen.LAB, viewModel.state.value.screen)
    }

    @Test
    fun aTapOnTheLabProbesEachKindOfCardIntoItsSections() {
        openLab()
        click("读卡操作")
        // Each card's own section, with a line only its card's commands can fill.
        val expected = listOf(
            Triple(SampleCards.tUnion(), "交通应用记录深读", "READ BINARY SFI 15"),
            Triple(SampleTags.easyCard(), "扇区 2", "值块解析"),
            Triple(SampleTags.pisaTicket(), "Ultralight / NTAG", "GET_VERSION"),
            Triple(SampleTags.octopus(), "FeliCa 服务探测", "系统码列表"),
        )
        for ((card, title, label) in expected) {
            val report = tap(card)
            assertTrue(report.toText(), report.sections.any { section -> section.title == title && section.lines.any { it.label == label } })
            assertTrue(report.warnings.isEmpty())
            shows(title)
        }
        // A tag of no probed technology keeps only UID and technologies, and the page says so under its warnings.
        assertEquals(1, tap(SampleTags.ndefLabel()).warnings.size)
        shows("提醒")
        // No normal read ran: the app stays on the lab with no result.
        assertEquals(AppScreen.LAB, viewModel.state.value.screen)
        assertNull(viewModel.state.value.report)
    }

    @Test
    fun theWriteTestAsksFirstThenWritesAndRestoresTheBlock() {
        openLab()
        click("读卡操作")
        compose.onNode(isToggleable()).performClick()
        assertFalse(viewModel.state.value.labWriteTest)
        click("开启写测试")
        assertTrue(viewModel.state.value.labWriteTest)

        val card = SampleTags.easyCard()
        val report = tap(card)
        val lines = report.sections.single { it.title == "写入测试" }.lines.associate { it.label to it.value }
        assertEquals("扇区 2 · 块 9", lines["测试块"])
        assertEquals("通过：写入可读、已恢复", lines["结果"])
        // The card itself holds the block's first value (all zero) again: read it with the default key A.
        val uid = card.uid.copyOfRange(card.uid.size - 4, card.uid.size)
        card.transceive(TagTechnology.MIFARE_CLASSIC, byteArrayOf(0x60, 9) + uid + ByteArray(6) { -1 })
        assertArrayEquals(ByteArray(16), card.transceive(TagTechnology.MIFARE_CLASSIC, byteArrayOf(0x30, 9)))
    }

    @Test
    fun theKeysPageImportsAFileRemovesOneAndClears() {
        openLab()
        click("内置密钥")
        click("从文件导入")
        val uri = Uri.parse("content://lab.test/keys.txt")
        val file = "A1B2C3D4E5F6 门禁\n0F1E2D3C4B5A\n"
        scenario.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, file.byteInputStream()) }
        answer(Intent.ACTION_OPEN_DOCUMENT, uri)
        assertEquals(listOf("A1B2C3D4E5F6", "0F1E2D3C4B5A"), viewModel.state.value.cardKeys.map { it.hex })
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.waitForIdle()
        assertEquals(listOf("0F1E2D3C4B5A"), viewModel.state.value.cardKeys.map { it.hex })
        click("全部清除")
        compose.onNode(hasText("全部清除") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertTrue(viewModel.state.value.cardKeys.isEmpty())
    }

    @Test
    fun exportWritesTheReportTextThenCopyAndClear() {
        openLab()
        click("读卡操作")
        val report = tap(SampleTags.pisaTicket())
        click("导出")
        val uri = Uri.parse("content://lab.test/report.txt")
        val written = ByteArrayOutputStream()
        scenario.onActivity { shadowOf(it.contentResolver).registerOutputStream(uri, written) }
        answer(Intent.ACTION_CREATE_DOCUMENT, uri)
        assertEquals(report.toText(), written.toString(Charsets.UTF_8.name()))

        click("复制报告")
        scenario.onActivity { activity ->
            val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(report.toText(), clip.getItemAt(0).text.toString())
        }
        click("清除报告")
        assertNull(viewModel.state.value.labReport)
        compose.onNodeWithText("还没有探测结果").assertExists()
    }
}
