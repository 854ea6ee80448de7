// Stands in for the update sources' web hosts (UpdateSource's manifest URLs, which don't exist here):
// an HTTP server on 127.0.0.1 that serves the releases.json it is given.
package com.garnovio.stubs.update

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Serves [releasesJson] at [MANIFEST_PATH] on an ephemeral loopback port and answers 404 to any other path. */
class UpdateServerStub(private val releasesJson: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == MANIFEST_PATH
            val body = (if (found) releasesJson else "{}").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The address of [path] on this server, e.g. [MANIFEST_PATH] or a path that answers 404. */
    fun url(path: String = MANIFEST_PATH): String = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        const val MANIFEST_PATH = "/data/releases.json"
    }
}
