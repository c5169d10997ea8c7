package com.qualerex.team.api

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Run a request and hand back the response, translating every way it can fail into this
 * app's own terms first.
 *
 * A 401 is not an ordinary error: it means the session has ended, so it is reported as
 * [SignedOut].  Reading the body on the error path is done defensively, because an error
 * body may not be readable or may not have the `{"error"}` shape, and that must not stop
 * the error from being reported.
 */
internal class ApiCall(private val client: OkHttpClient, private val request: Request) {
    suspend operator fun invoke(): Response {
        val response = client.newCall(request).await()
        if (response.isSuccessful) return response

        // The response is closed here before either throw, so both the signed-out path and the
        // error path release it.
        val body = response.use { runCatching { it.body.string() }.getOrNull() }
        if (response.code == 401) throw SignedOut()
        // A missing or unshaped body leaves the message null, but the status code is still thrown.
        throw ApiException(response.code, body?.let { runCatching { apiJson.decodeFromString(ApiError.serializer(), it) }.getOrNull() }?.error)
    }
}
