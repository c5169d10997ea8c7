/*
 * Holds fixed numeric limits for meeting titles, invites and durations.
 */
package com.qualerex.team.api

/** Limits for meetings. */
object MeetingLimits {
    const val TITLE = 120
    const val INVITED = 19
    const val MIN_MINUTES = 15
    /**
     * Evaluates to 480, eight hours in minutes.
     */
    const val MAX_MINUTES = 8 * 60
}
