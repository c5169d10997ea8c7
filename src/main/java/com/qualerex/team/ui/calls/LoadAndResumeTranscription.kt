/*
 * Loads the transcription, then resumes it only when it reports active.
 */
package com.qualerex.team.ui.calls

suspend fun loadAndResumeTranscription(transcription: CallTranscription) {
    transcription.load()
    if (transcription.active) transcription.resume()
}
