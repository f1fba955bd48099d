// Stand-in for the update server's check_update.php, for runs on this machine: it answers a GET of
// that path with the newest release (the highest version_code) in a releases file, a JSON array of
// {version_code, version_name, download_url, changelog} read at each request, and 404 otherwise.
package com.ixvobex.tracker.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val releases: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val all = JSONArray(releases.readText())
            val newest = (0 until all.length()).map { all.getJSONObject(it) }.maxByOrNull { it.optInt("version_code") }
            if (exchange.requestMethod != "GET" || exchange.requestURI.path != PATH || newest == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val body = newest.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

    /** The URL of check_update.php on this server. */
    val url get() = "http://127.0.0.1:${server.address.port}$PATH"

    companion object {
        const val PATH = "/gt/download/check_update.php"
    }
}
