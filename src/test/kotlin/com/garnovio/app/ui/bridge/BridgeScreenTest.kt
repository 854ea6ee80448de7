package com.garnovio.app.ui.bridge

import android.nfc.NfcAdapter
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.garnovio.app.MainActivity
import com.garnovio.app.launchApp
import com.garnovio.app.readerViewModel
import com.garnovio.app.ui.AppScreen
import com.garnovio.app.ui.ReaderViewModel
import com.garnovio.stubs.nfc.SampleCards
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The LAN bridge from its screen: a real HTTP client on 127.0.0.1 talks to the app's own server. */
@RunWith(RobolectricTestRunner::class)
class BridgeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: ReaderViewModel

    @After
    fun tearDown() {
        // stopBridge runs on the main thread inside onActivity and before close, so the server is
        // shut down before the activity goes.
        scenario.onActivity { viewModel.stopBridge() }
        scenario.close()
    }

    /**
     * A getter, so each use reads the latest status instead of a copy taken once.
     */
    private val status get() = viewModel.state.value.bridgeStatus

    /** Starts the app with NFC on, opens BRIDGE from HOME and taps start. */
    private fun startFromScreen() {
        scenario = launchApp()
        viewModel = scenario.readerViewModel()
        // The HOME entry is scrolled into view before it is clicked.
        compose.onNodeWithText("电脑桥接").performScrollTo().performClick()
        waitFor { viewModel.state.value.screen == AppScreen.BRIDGE }
        compose.onNodeWithText("开始").performClick()
        waitFor { status.running }
    }

    /** Runs the main looper while waiting: coroutines resumed from the IO pool post their work there. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun get(path: String): Pair<Int, JSONObject> {
        val url = URL("http://127.0.0.1:${status.port}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            // The read timeout of 15 s is longer than the 10 s /scan timeout, so a scan that gets
            // no card still receives the server's answer.
            readTimeout = 15_000
        }
        val code = connection.responseCode
        // For 4xx and 5xx, HttpURLConnection puts the body on errorStream and throws from
        // inputStream, so the stream is chosen by code, and both kinds of body are parsed as JSON.
        val body = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to JSONObject(body)
    }

    /** Sends GET /scan from a background thread and returns once the app shows it waiting. */
    private fun waitingScan(): CompletableFuture<JSONObject> {
        val path = "/scan?timeout=10&token=${status.token}"
        // supplyAsync runs the blocking request on the common pool, so this thread can keep idling
        // the looper until waiting is set.
        val answer = CompletableFuture.supplyAsync { get(path).second }
        waitFor { status.waiting }
        return answer
    }

    private fun tap(card: SimulatedCard, exchangesBeforeLoss: Int = Int.MAX_VALUE) = scenario.onActivity {
        // After exchangesBeforeLoss exchanges the simulated tag is gone, and the default
        // Int.MAX_VALUE keeps it in the field.
        shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(StandInTag.create(card, exchangesBeforeLoss))
    }

    /** Binds as the app does (0.0.0.0, SO_REUSEADDR): closing connections pass (retried), a listener never does. */
    private fun portIsFree(port: Int): Boolean = runCatching {
        // use closes the socket right after the bind, so the probe never keeps the port it
        // checked.
        ServerSocket().apply { reuseAddress = true }.use { it.bind(InetSocketAddress("0.0.0.0", port)) }
    }.isSuccess

    @Test
    fun startShowsTokenAndStatusNeedsIt() {
        startFromScreen()
        // The server's port must lie within the bridge's range 8848..8857.
        assertTrue(status.port in 8848..8857)
        compose.onNodeWithText(status.token).assertExists()

        assertEquals(401, get("/status").first)
        val (code, json) = get("/status?token=${status.token}")
        assertEquals(200, code)
        assertEquals("idle", json.getString("state"))
        // The wait sees served reach 1 after one refused and one accepted request, and the screen
        // must then show that same count.
        waitFor { status.served == 1 }
        compose.onNodeWithText("已处理 1 次请求").assertExists()
    }

    @Test
    fun scanIsAnsweredByTheNextTappedCard() {
        startFromScreen()
        val answer = waitingScan()
        tap(SampleCards.tUnion())
        // The HTTP answer and the switch to RESULT arrive on separate paths, so the test waits for
        // both.
        waitFor { answer.isDone && viewModel.state.value.screen == AppScreen.RESULT }
        val json = answer.get()
        assertTrue(json.getBoolean("ok"))
        assertFalse(json.getBoolean("partial"))
        assertEquals(viewModel.state.value.report!!.identity.title, json.getString("title"))
    }

    /** A card that leaves the field mid-read is no failure to the reader: /scan gets it marked partial. */
    @Test
    fun cardLeavingTheFieldAnswersScanAsPartial() {
        startFromScreen()
        val answer = waitingScan()
        // Only 4 exchanges succeed before the tag is lost partway through, and the reply is still
        // ok but carries partial = true.
        tap(SampleCards.tUnion(), exchangesBeforeLoss = 4)
        waitFor { answer.isDone }
        val json = answer.get()
        assertTrue(json.getBoolean("ok"))
        assertTrue(json.getBoolean("partial"))
    }

    /** With no /scan waiting, a tap is not handed over; a card sent from RESULT becomes /last. */
    @Test
    fun cardSentFromResultBecomesLast() {
        startFromScreen()
        tap(SampleCards.cityUnion())
        waitFor { viewModel.state.value.screen == AppScreen.RESULT }
        // The tap reached RESULT but, with no /scan waiting, nothing was handed to /last.
        assertEquals("empty", get("/last?token=${status.token}").second.getString("reason"))

        // The send button lies further down the result list, so the scrollable container is
        // scrolled to it first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("发到电脑"))
        compose.onNodeWithText("发到电脑").performClick()
        val last = get("/last?token=${status.token}").second
        assertEquals(viewModel.state.value.report!!.identity.title, last.getString("title"))
    }

    @Test
    fun stopAndBackFreeThePort() {
        startFromScreen()
        val port = status.port
        compose.onNodeWithText("停止").performClick()
        waitFor { !status.running }
        // running can turn false while the socket is still closing, so the free-port probe is
        // retried until the bind succeeds.
        waitFor { portIsFree(port) }

        compose.onNodeWithText("开始").performClick()
        waitFor { status.running }
        val again = status.port
        // Leaving the screen with back must also stop the server: running is false on HOME, and
        // the second port comes free.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { viewModel.state.value.screen == AppScreen.HOME }
        assertFalse(status.running)
        waitFor { portIsFree(again) }
    }
}
