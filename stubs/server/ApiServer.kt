/*
 * Stand-in for the firm's API server (the app's Api and ApiMessages talk to it). The real server
 * cannot be had here, so this is a small working replacement: the JDK's HttpServer on 127.0.0.1,
 * JSON through kotlinx.serialization with the app's own api data classes, every answer worked out
 * from the in-memory State (State.kt). Endpoints register themselves through [ApiServer.route]:
 * SignIn.kt, Team.kt and Partner.kt here, Relay.kt (messaging relay) and Transcripts.kt.
 *
 * Start it alone: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.server.ApiServerKt -Dexec.arguments=8080
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

/** A failed call: answered with [status] and `{"error": message}`. */
class HttpError(val status: Int, message: String) : Exception(message)

/** One request as a handler sees it. */
class Call(
    val exchange: HttpExchange,
    val state: State,
    val token: String?,
    /** The token's user; null only on routes registered with `auth = false`. */
    val user: Staff?,
    /** Values of the `{name}` segments of the route's pattern. */
    val path: Map<String, String>,
    val query: Map<String, String>,
) {
    val me: Staff get() = user!!
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val text: String get() = bytes.decodeToString()
    val body: JsonObject get() = if (bytes.isEmpty()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
    var answered = false

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
    fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    fun num(key: String): Double? = (body[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
    fun int(key: String): Int? = (body[key] as? JsonPrimitive)?.intOrNull

    fun respond(status: Int, data: ByteArray, type: String = "application/json") {
        answered = true
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) exchange.responseBody.use { it.write(data) } else exchange.close()
    }

    /** Answers 200 with [value] as JSON (a data class, a list of them, a JsonObject, ...). */
    inline fun <reified T> ok(value: T) = respond(200, json.encodeToString(value).toByteArray())

    /** Starts a streamed 200 answer (SSE, long bodies); the caller writes and closes it. */
    fun stream(type: String = "text/event-stream"): OutputStream {
        answered = true
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        return exchange.responseBody
    }
}

class ApiServer(port: Int = 0, val state: State = State()) : Closeable {
    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: Call.() -> Unit)

    private val routes = mutableListOf<Route>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /**
     * Registers [handler] for [method] and [pattern] (`/api/contacts/{id}/stage`). A handler runs
     * holding the state's lock; one that waits for a change calls [State.await], which lets go of
     * it while waiting. After every call other than GET the state's waiters are woken. Nothing
     * answered means 200 `{}`; a thrown [HttpError] answers its status.
     */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: Call.() -> Unit) {
        routes += Route(method, pattern.trim('/').split('/'), auth, handler)
    }

    init {
        signIn()
        team()
        partner()
        relay()
        transcripts()
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start(): ApiServer {
        http.start()
        println("API stand-in listening on $url")
        return this
    }

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val parts = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        var call: Call? = null
        try {
            val matching = routes.filter { it.parts.size == parts.size && it.parts.indices.all { i -> it.parts[i].startsWith("{") || it.parts[i] == parts[i] } }
            if (matching.isEmpty()) throw HttpError(404, "no such path")
            // A literal segment wins over a {name} one, so /meetings/people is not /meetings/{id}.
            val route = matching.filter { it.method == ex.requestMethod }.maxByOrNull { r -> r.parts.count { !it.startsWith("{") } }
                ?: throw HttpError(405, "method not allowed")
            val params = route.parts.indices.filter { route.parts[it].startsWith("{") }.associate { route.parts[it].trim('{', '}') to parts[it] }
            synchronized(state) {
                state.outage?.let { if (route.auth && ex.requestURI.path.startsWith(it)) throw HttpError(503, "Briarfield is down for maintenance. Try again soon.") }
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val user = state.userFor(token)
                if (route.auth && user == null) throw HttpError(401, "signed out")
                call = Call(ex, state, token, user, params, query)
                route.handler(call!!)
                if (ex.requestMethod != "GET") state.changed()
            }
            if (call?.answered == false) call!!.respond(200, "{}".toByteArray())
        } catch (e: HttpError) {
            if (call?.answered != true) error(ex, e.status, e.message ?: "")
        } catch (e: Exception) {
            System.err.println("API stand-in: ${ex.requestMethod} ${ex.requestURI}: $e")
            if (call?.answered != true) runCatching { error(ex, 500, e.toString()) }
        } finally {
            if (call?.answered != true) ex.close()
        }
    }

    private fun error(ex: HttpExchange, status: Int, message: String) {
        val data = json.encodeToString(mapOf("error" to message)).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }
}

/** Starts the stand-in alone; the port comes from the first argument (8080 by default). */
fun main(args: Array<String>) {
    ApiServer(args.firstOrNull()?.toInt() ?: 8080).start()
    Thread.currentThread().join()
}
