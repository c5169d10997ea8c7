/*
 * Serializable wrapper for a list of meetings; if the meetings field is missing, it decodes as an
 * empty list.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class MeetingList(val meetings: List<Meeting> = emptyList())
