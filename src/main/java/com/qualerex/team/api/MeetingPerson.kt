/*
 * Serializable person record: id and name required, photo and role defaulted.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class MeetingPerson(
    val id: String,
    val name: String,
    val photo: String? = null,
    val role: String = "",
)
