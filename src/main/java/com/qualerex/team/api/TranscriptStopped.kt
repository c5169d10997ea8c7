/*
 * Serializable transcript-stop payload; missing attribute or finalSummary flags decode as false.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptStopped(
    val transcript: TranscriptMeta,
    val attribute: Boolean = false,
    val finalSummary: Boolean = false,
)
