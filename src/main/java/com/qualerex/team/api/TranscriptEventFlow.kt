package com.qualerex.team.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes a live transcript's SSE frames into typed [TranscriptEvent]s. Built by [Api.transcriptEvents].
 */
class TranscriptEventFlow(
    private val source: Flow<Pair<String, String>>,
) : Flow<TranscriptEvent> {
    /**
     * Each collect starts a fresh collection of source, decoding through a new collector wrapper.
     */
    override suspend fun collect(collector: FlowCollector<TranscriptEvent>) = source.collect(TranscriptEventCollector(collector))
}
