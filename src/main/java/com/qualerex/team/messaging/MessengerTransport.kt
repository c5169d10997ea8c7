package com.qualerex.team.messaging

/** HTTP transport seam. Paths are e.g. "/inbox/ack". */
interface MessengerTransport {
    suspend fun get(path: String): String
    /**
     * Bodies are strings; callers here pass JSON encoded with msgJson.
     */
    suspend fun post(path: String, body: String): String
    suspend fun put(path: String, body: String): String
    suspend fun delete(path: String): String
}
