/*
 * Serializable status where active must be present, while a missing summary decodes as null.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptReady(
    val active: Boolean,
    val summary: Summary? = null,
)
