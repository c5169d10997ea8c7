package com.qualerex.team.api

import kotlinx.serialization.KSerializer
import okhttp3.Response

/**
 * Read a successful response as the type it was asked to be, closing it afterwards.
 *
 * Decoding goes through [apiJson].
 */
internal class ApiDecode<T>(private val response: Response, private val serializer: KSerializer<T>) {
    /**
     * The whole body is read before decoding, and a decode failure still closes the response.
     */
    suspend operator fun invoke(): T = response.use { apiJson.decodeFromString(serializer, it.body.string()) }
}
