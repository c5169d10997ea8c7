/*
 * Serializable timed text segment; only speakerStaffId and name default to null, the others are
 * required.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Segment(
    val id: Int,
    val speaker: String,
    val text: String,
    val startMs: Int,
    val endMs: Int,
    val speakerStaffId: String? = null,
    val name: String? = null
)
