package com.qualerex.team.messaging

import java.util.Base64

import kotlinx.serialization.json.Json

/** Shared encoding for the wire protocol: tolerant JSON and single-line base64. */
val MsgJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }

/**
 * Standard alphabet with padding and no line breaks, matching unb64.
 */
fun b64(d: ByteArray): String = Base64.getEncoder().encodeToString(d)

/**
 * Throws IllegalArgumentException on malformed input, including embedded line breaks.
 */
fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
