/*
 * Overwrites the transcription's interim text with the given text rather than appending to it.
 */
package com.qualerex.team.ui.calls

internal suspend fun showInterim(transcription: CallTranscription, text: String) {
    transcription.interim = text
}
