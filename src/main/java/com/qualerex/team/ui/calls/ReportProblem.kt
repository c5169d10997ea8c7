/*
 * Stores the failure reason before stopping listening, so the reason is already set when listening
 * stops.
 */
package com.qualerex.team.ui.calls

internal suspend fun reportProblem(transcription: CallTranscription, why: String) {
    transcription.problem = why
    transcription.stopListening()
}
