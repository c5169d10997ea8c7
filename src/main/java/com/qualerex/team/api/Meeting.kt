/*
 * Holds one meeting as a kotlinx-serializable record, where fields with defaults may be absent
 * from input, and reads its status string through three boolean checks.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** One meeting. status: `open` | `upcoming` | `ended`. */
@Serializable
data class Meeting(
    val id: String,
    val title: String,
    val createdBy: String,
    val startsAt: String,
    val endsAt: String,
    val endedAt: String? = null,
    val createdAt: String,
    val host: MeetingPerson? = null,
    val members: List<MeetingPerson> = emptyList(),
    val mine: Boolean = false,
    val status: String,
    val transcription: Boolean = false,
) {
    /**
     * Matching is exact and case-sensitive, so any other status value leaves all three checks
     * false.
     */
    val isOpen: Boolean get() = status == "open"
    val isUpcoming: Boolean get() = status == "upcoming"
    val isEnded: Boolean get() = status == "ended"
}
