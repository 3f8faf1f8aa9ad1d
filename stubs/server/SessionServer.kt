/*
 * Stand-in for the ad-insertion session server, which can't be had here. It serves on 127.0.0.1
 * only what the library calls:
 * - POST /v1/session/...: session init; the JSON body is read, a session id is made, and the
 *   answer is {manifestUrl, trackingUrl}, both relative to the init URL;
 * - GET /v1/tracking/<session id>: the ad schedule file it was started with, in the form of
 *   AdTrackingResponse, with a new nextToken each time; "{server}" in the file stands for this
 *   server's address (beacon URLs); an unknown session id answers 404;
 * - GET /beacon/...: a beacon, answered 200.
 * It keeps every request it gets, so that a run can print them.
 */
package sessionserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class SessionServer(scheduleFile: File, port: Int = 0) : AutoCloseable {
    class Request(val method: String, val path: String, val body: String, val userAgent: String?) {
        override fun toString() = "$method $path (User-Agent: $userAgent)" + if (body.isEmpty()) "" else " $body"
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())

    private val schedule = Json.parseToJsonElement(scheduleFile.readText().replace("{server}", baseUrl)).jsonObject
    // Tracking responses given so far, by session id
    private val sessions = ConcurrentHashMap<String, AtomicInteger>()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        requests.add(Request(method, exchange.requestURI.toString(), body, exchange.requestHeaders.getFirst("User-Agent")))

        val (status, answer) = when {
            method == "POST" && path.startsWith("/v1/session/") -> initSession(body)
            method == "GET" && path.startsWith("/v1/tracking/") -> tracking(path.removePrefix("/v1/tracking/"))
            method == "GET" && path.startsWith("/beacon/") -> 200 to ""
            else -> 404 to ""
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun initSession(body: String): Pair<Int, String> {
        if (runCatching { Json.parseToJsonElement(body).jsonObject }.isFailure) return 400 to ""
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = AtomicInteger()
        return 200 to """{"manifestUrl":"/v1/master/$sessionId/index.m3u8","trackingUrl":"/v1/tracking/$sessionId"}"""
    }

    private fun tracking(sessionId: String): Pair<Int, String> {
        val responses = sessions[sessionId] ?: return 404 to ""
        val nextToken = JsonPrimitive("$sessionId-${responses.incrementAndGet()}")
        return 200 to JsonObject(schedule + ("nextToken" to nextToken)).toString()
    }

    override fun close() = server.stop(0)
}
