/*
 * Serializable wrapper for a list of TeamPerson entries, empty by default.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class MeetingPeople(
    val people: List<TeamPerson> = emptyList(),
)
