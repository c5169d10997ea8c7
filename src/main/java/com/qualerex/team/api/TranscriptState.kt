/*
 * Serializable transcript status; active has no default, so input must supply it.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptState(
    val active: Boolean,
)
