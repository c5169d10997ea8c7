/*
 * Serializable transcript page whose every field has a default, so payloads that omit fields still
 * decode.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptPage(
    val transcript: TranscriptMeta? = null,
    val segments: List<Segment> = emptyList(),
    val nextAfter: Int? = null,
    val summary: Summary? = null,
)
