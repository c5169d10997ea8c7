package com.qualerex.team.messaging

import java.util.Base64

import kotlinx.serialization.json.Json

/** Shared encoding for the wire protocol: tolerant JSON and single-line base64. */
val msgJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }

/**
 * Standard alphabet with padding and no line breaks, matching unb64.
 */
fun b64(d: ByteArray): String = Base64.getEncoder().encodeToString(d)

/**
 * Throws IllegalArgumentException on malformed input, including embedded line breaks.
 */
fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** Extension form of [b64]. */
@JvmName("b64Of")
fun ByteArray.b64(): String = b64(this)

/** Extension form of [unb64]. */
@JvmName("unb64Of")
fun String.unb64(): ByteArray = unb64(this)
