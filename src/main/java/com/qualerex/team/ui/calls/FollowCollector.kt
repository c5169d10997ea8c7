package com.qualerex.team.ui.calls

import com.qualerex.team.api.TranscriptEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * The wait is a shared Ref, so the reset here is seen by its owner.
 */
private class FollowCollector(
    private val wait: Ref.LongRef,
    private val transcription: CallTranscription,
) : FlowCollector<TranscriptEvent> {
    override suspend fun emit(value: TranscriptEvent) {
        // A received event resets the wait to one second.
        wait.element = 1000L
        transcription.apply(value)
    }
}
