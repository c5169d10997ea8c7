/*
 * Serializable record pairing a stored count with the last id.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class SegmentsStored(
    val stored: Int,
    val lastId: Int,
)
