package com.qualerex.team.api

import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Call

/**
 * Executes [call] and reads its SSE stream, sending `(event, data)` pairs to this channel
 * and closing when the stream ends — server close, network drop, the call canceled, or a non-2xx
 * response (surfaced as [SignedOut] for a 401, [ApiException] otherwise).
 */
suspend fun ProducerScope<Pair<String, String>>.readSse(call: Call) {
    // Any failure, including a non-2xx response, is captured here and passed to close, so
    // collectors see it as the flow's exception.
    val failure =
        runCatching {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        // Read before the 401 check so the body is consumed either way; an
                        // unreadable body just leaves the message null.
                        val body = runCatching { response.body.string() }.getOrNull()
                        if (response.code == 401) throw SignedOut()
                        throw ApiException(
                            response.code,
                            body?.let { runCatching { apiJson.decodeFromString(ApiError.serializer(), it).error }.getOrNull() },
                        )
                    }
                    val source = response.body.source()
                    var event = "message"
                    while (true) {
                        val line = source.readUtf8Line() ?: break // null: it closed
                        when {
                            line.startsWith(":") -> Unit  // comment, e.g. keepalive
                            line.startsWith("event:") -> event = line.drop(6).trim()
                            line.startsWith("data:") -> {
                                // Each data line is sent as its own pair; multi-line data is never
                                // joined. "data: x" becomes "x".
                                send(event to line.drop(5).trimStart(' '))
                                // Reset so a data line without its own event: line is sent as
                                // "message".
                                event = "message"
                            }
                        }
                    }
                }
            }
            .exceptionOrNull()
    // A canceled read surfaces as an IOException; treat it as a normal close, not an error.
    close(if (call.isCanceled()) null else failure)
}
