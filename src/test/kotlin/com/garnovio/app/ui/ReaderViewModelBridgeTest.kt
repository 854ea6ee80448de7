/*
 * Builds a ReaderViewModel directly on the Robolectric application, with no activity, starts its
 * HTTP bridge, and either talks to it over loopback or blocks all its ports. State updates come
 * back through the main looper, so await idles that looper between polls. tearDown stops the
 * bridge so the next test can bind a port again.
 */
package com.garnovio.app.ui

import android.os.Looper
import com.garnovio.app.data.DemoCard
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bridge started from the view model reports its status, and a card sent from RESULT answers a waiting /scan. */
@RunWith(RobolectricTestRunner::class)
class ReaderViewModelBridgeTest {
    private val viewModel = ReaderViewModel(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = viewModel.stopBridge()

    private fun await(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 s, and idling the main looper on each pass lets posted
        // state updates land so the condition can turn true.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aCardSentFromTheResultAnswersAWaitingScan() {
        viewModel.openBridge()
        // openBridge alone shows the screen without starting the server, and only startBridge sets
        // running.
        assertFalse(viewModel.state.value.bridgeStatus.running)
        viewModel.startBridge()
        await { viewModel.state.value.bridgeStatus.running }
        val status = viewModel.state.value.bridgeStatus

        // /scan blocks until a card is sent or its 10 s timeout passes, so it runs on its own
        // thread while this one drives the view model.
        val scan = Executors.newSingleThreadExecutor().submit<JSONObject> {
            JSONObject(URL("http://127.0.0.1:${status.port}/scan?timeout=10&token=${status.token}").readText())
        }
        // Waiting for the waiting flag makes sure the scan is registered before the card is sent.
        await { viewModel.state.value.bridgeStatus.waiting }
        viewModel.openDemo(DemoCard.BANK)
        viewModel.addCurrentToBridge()

        val card = scan.get()
        assertTrue(card.getBoolean("ok"))
        assertEquals(viewModel.state.value.report!!.identity.title, card.getString("title"))
    }

    @Test
    fun aBindFailureShowsItsMessage() {
        // Every port of the bridge's range is taken (by these sockets or by anyone else).
        val taken = (8848..8857).mapNotNull { port ->
            runCatching { ServerSocket().apply { bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), port)) } }.getOrNull()
        }
        // The finally block closes every socket taken here, so later tests can bind these ports
        // again.
        try {
            viewModel.startBridge()
            await { viewModel.state.value.bridgeStatus.error != null }
            assertFalse(viewModel.state.value.bridgeStatus.running)
            // The message must name 8848, the first port of the range 8848..8857.
            assertTrue(viewModel.state.value.bridgeStatus.error!!.contains("8848"))
        } finally {
            taken.forEach { it.close() }
        }
    }
}
