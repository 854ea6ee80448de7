package com.garnovio.app.bridge

import java.net.HttpURLConnection
import java.net.URL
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
    private val server = NfcBridgeServer()

    @After
    fun tearDown() = server.stop()

    private fun get(path: String): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:${server.status.value.port}$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to JSONObject(body)
    }

    @Test
    fun statusNeedsTokenAndLastCarriesEscapedText() {
        server.start()
        val token = server.status.value.token
        assertEquals(401, get("/status").first)

        val (code, status) = get("/status?token=$token")
        assertEquals(200, code)
        assertTrue(status.getBoolean("ok"))
        assertEquals("idle", status.getString("state"))

        assertEquals("empty", get("/last?token=$token").second.getString("reason"))
        server.deliver(BridgeCard("卡", "bank", "line1\n\t\"quoted\"\u0001", 1L, partial = false))
        val last = get("/last?token=$token&x=1").second
        assertTrue(last.getBoolean("cached"))
        assertEquals("line1\n\t\"quoted\"\u0001", last.getString("text"))
    }
}
