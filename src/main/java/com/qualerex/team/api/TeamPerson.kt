/*
 * Serializable person record; photo and firmId may be null or omitted.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerson(
    val id: String, val name: String, val photo: String? = null,
    val role: String, val firmId: String? = null,
)
