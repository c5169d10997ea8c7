package com.qualerex.team.api

/** What a transcript belongs to: a booked client call or a team meeting. */
sealed interface CallSubject {
    data class BookedCall(val id: String) : CallSubject
    data class TeamMeeting(val id: String) : CallSubject
}
