/*
 * Builds the transcription's answer by appending each emitted string chunk in arrival order, with
 * no separator, so "Hel" then "lo" adds "Hello".
 */
package com.qualerex.team.ui.calls

import kotlinx.coroutines.flow.FlowCollector

private class AskCollector(private val transcription: CallTranscription) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        transcription.answer = transcription.answer + value
    }
}
