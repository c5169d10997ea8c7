/*
 * Packs a segment's speaker, text and start and end milliseconds into a NewSegment and enqueues it
 * on the transcription.
 */
package com.qualerex.team.ui.calls

import com.qualerex.team.api.NewSegment

internal suspend fun recordSegment(
    transcription: CallTranscription,
    speaker: String,
    text: String,
    startMs: Int,
    endMs: Int,
) {
    transcription.enqueue(
        NewSegment(speaker, text, startMs, endMs),
    )
}
