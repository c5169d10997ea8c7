/*
 * Serializable record of one speaker's text spanning startMs to endMs.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class NewSegment(
    val speaker: String,
    val text: String,
    val startMs: Int,
    val endMs: Int,
)
