/*
 * Runs the bridge server on the loopback address and talks to it with a plain HttpURLConnection,
 * the way an outside client would. The get helper builds each URL from the port that the server
 * publishes in its status, reads the body from whichever stream matches the response code, and
 * parses it as JSON. Each test calls start() itself, and tearDown stops the server after every
 * test. The tests check the token rule, the escaping of delivered text, a scan that waits for a
 * delivery, a scan that times out, and that the port is released after stop().
 */
package com.garnovio.app.bridge

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge answers a real HTTP client on 127.0.0.1 with valid JSON, and only with the pairing token. */
@RunWith(RobolectricTestRunner::class)
class NfcBridgeServerTest {
    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * server.
     */
    private val server = NfcBridgeServer()

    @After
    fun tearDown() = server.stop()

    private fun get(path: String): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:${server.status.value.port}$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream when the code is 400 or higher, so error
        // replies are read from errorStream. Parsing both branches as JSON expects error replies
        // to carry JSON bodies too.
        val body = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to JSONObject(body)
    }

    @Test
    fun statusNeedsTokenAndLastCarriesEscapedText() {
        server.start()
        val token = server.status.value.token
        // A request without the token must get 401 and nothing else.
        assertEquals(401, get("/status").first)

        val (code, status) = get("/status?token=$token")
        assertEquals(200, code)
        assertTrue(status.getBoolean("ok"))
        assertEquals("idle", status.getString("state"))

        // Before any card is delivered, /last answers with reason "empty" rather than a card.
        assertEquals("empty", get("/last?token=$token").second.getString("reason"))
        // The text mixes a newline, a tab, quotes and the control character U+0001, so it comes
        // back equal only if the server escapes each of them in its JSON.
        server.deliver(BridgeCard("卡", "bank", "line1\n\t\"quoted\"\u0001", 1L, partial = false))
        // The extra x=1 parameter must not get in the way of reading the token from the query.
        val last = get("/last?token=$token&x=1").second
        assertTrue(last.getBoolean("cached"))
        assertEquals("line1\n\t\"quoted\"\u0001", last.getString("text"))
    }

    @Test
    fun scanWaitsForDeliveredCardThenTimesOutAndStopEnds() {
        server.start()
        val (port, token) = server.status.value.let { it.port to it.token }
        // The server's port is expected to fall in the ten-port range 8848 to 8857.
        assertTrue(port in 8848..8857)
        assertTrue(token.isNotBlank())
        // With no card delivered, a scan ends with reason "timeout".
        assertEquals("timeout", get("/scan?token=$token&timeout=5").second.getString("reason"))

        var answer: JSONObject? = null
        // The scan blocks in a background thread, so this thread polls status.waiting every 20 ms,
        // for at most 10 s, and delivers only once the scan is parked. deliver is expected to
        // return true with a scan waiting.
        val scan = thread { answer = get("/scan?token=$token&timeout=20").second }
        val deadline = System.currentTimeMillis() + 10_000
        while (!server.status.value.waiting && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(server.deliver(BridgeCard("黄山交通联合卡", "transit", "余额 ¥47.60", 2L, partial = false)))
        scan.join(10_000)
        assertEquals("余额 ¥47.60", answer!!.getString("text"))
        // A card handed to a waiting scan also becomes the card that /last returns.
        assertEquals("黄山交通联合卡", get("/last?token=$token").second.getString("title"))

        server.stop()
        // The JDK releases a closed listening socket once its blocked accept() wakes, a moment after close() returns:
        // until then a connection can still be accepted, so the port is given a bounded time to refuse.
        fun refuses() = runCatching {
            (URL("http://127.0.0.1:$port/status?token=$token").openConnection() as HttpURLConnection)
                .apply { readTimeout = 1_000 }.responseCode
        }.exceptionOrNull() is ConnectException
        val refusedBy = System.currentTimeMillis() + 5_000
        while (!refuses()) {
            // After 5 s without a refusal, check() fails the test and names the port.
            check(System.currentTimeMillis() < refusedBy) { "port $port still accepts after stop()" }
            Thread.sleep(20)
        }
    }
}
