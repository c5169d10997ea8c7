package com.qualerex.team.api

import com.qualerex.team.messaging.MessengerTransport
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The messaging surface, for the messaging module to call.
 *
 * Bodies are passed through as they are (see [MessengerTransport]) and responses come
 * back as text.  A failed call comes back through the normal path of [Api.call].
 */
class ApiMessages internal constructor(private val api: Api) : MessengerTransport {

    override suspend fun get(path: String): String {
        // The inbox is a long poll, so it goes through its own client.
        val request = api.request(api.messagesUrl(path)).get().build()
        // This is a plain prefix match, so any path beginning with /inbox, not only /inbox itself,
        // gets the long-poll client.
        val client = if (path.startsWith("/inbox")) api.longPoll else api.http
        return api.text(api.call(request, client))
    }

    /**
     * Write calls pass no client, so even an /inbox path here takes the default of api.call rather
     * than the long-poll one.
     */
    override suspend fun post(path: String, body: String): String =
        api.text(api.call(api.request(api.messagesUrl(path)).post(body.toRequestBody(Api.JSON)).build()))

    override suspend fun put(path: String, body: String): String =
        api.text(api.call(api.request(api.messagesUrl(path)).put(body.toRequestBody(Api.JSON)).build()))

    override suspend fun delete(path: String): String =
        api.text(api.call(api.request(api.messagesUrl(path)).delete().build()))
}
