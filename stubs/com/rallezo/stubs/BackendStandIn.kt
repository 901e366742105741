// Stand-in for the RalleZo backend, which cannot be had here: the real one is a licence server that
// also commands VPN nodes. This one answers bootstrap for real, from a data file (stubs/bootstrap.json,
// or the file named by -Drallezo.stub.bootstrap), with its own address as network.active_api_base_url.
// It refuses every licence call, always (no key is valid here), and every VPN profile, peer, session and
// traffic call, with the message a backend gives when no licence or session stands behind the request.
package com.rallezo.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(
    private val dataFile: File = File(System.getProperty("rallezo.stub.bootstrap") ?: "stubs/bootstrap.json"),
    port: Int = 0,
) : AutoCloseable {
    /** One recorded call: the path and the request body. */
    data class Call(val path: String, val body: String)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val calls = CopyOnWriteArrayList<Call>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        calls += Call(path, exchange.requestBody.readBytes().decodeToString())
        when (path) {
            "bootstrap" -> {
                val data = gson.fromJson(dataFile.readText(), JsonObject::class.java)
                val network = data.getAsJsonObject("network") ?: JsonObject().also { data.add("network", it) }
                network.addProperty("active_api_base_url", baseUrl)
                respond(exchange, 200, "ok", "", data)
            }
            "license/activate", "license/status", "license/lease", "license/unlink",
            "vpn/profile", "vpn/apply-peer", "session/start" -> respond(exchange, 403, "error", "License key not found")
            "session/heartbeat", "session/stop", "traffic/report" -> respond(exchange, 403, "error", "Session not found")
            else -> respond(exchange, 404, "error", "Not found")
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, status: String, message: String, data: JsonObject? = null) {
        val body = JsonObject().apply {
            addProperty("status", status)
            addProperty("message", message)
            add("data", data)
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
