/*
 * Serializable versioned summary. Missing sections decode as an empty list, while updatedAt is
 * required.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Summary(
    val version: Int,
    val sections: List<SummarySection> = emptyList(),
    val updatedAt: String,
)
