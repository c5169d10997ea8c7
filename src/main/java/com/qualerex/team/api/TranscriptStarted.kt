/*
 * Serializable transcript-start payload; missing attribute or summaries flags decode as false.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptStarted(
    val transcript: TranscriptMeta,
    val attribute: Boolean = false,
    val summaries: Boolean = false,
)
