/*
 * Sealed event types, so a when expression over them is checked by the compiler to handle every
 * subtype.
 */
package com.qualerex.team.api

sealed interface TranscriptEvent {
    /**
     * summary is nullable here, unlike in NewSummary.
     */
    data class Ready(val active: Boolean, val summary: Summary?) : TranscriptEvent
    data class State(val active: Boolean) : TranscriptEvent
    data class Segments(val list: List<Segment>) : TranscriptEvent
    data class SummaryError(val error: String) : TranscriptEvent
    data class NewSummary(val summary: Summary) : TranscriptEvent
}
