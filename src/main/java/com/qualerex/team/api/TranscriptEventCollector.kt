/*
 * Decodes raw SSE (event, data) pairs into typed TranscriptEvents by wrapping a downstream
 * collector; each pair is matched on its event name, then passed on or dropped.
 * TranscriptEventFlow collects its source through this class, so decoding runs frame by frame in
 * the collecting coroutine.
 */
package com.qualerex.team.api

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

class TranscriptEventCollector(
    private val downstream: FlowCollector<TranscriptEvent>,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (event, data) = value
        // A malformed frame or an unknown event decodes to null and is skipped.
        val decoded =
            runCatching {
                // An event name not matched here yields null, so unlisted events are ignored
                // without ending the stream.
                when (event) {
                    "state" ->
                        TranscriptEvent.State(apiJson.decodeFromString(TranscriptState.serializer(), data).active)
                    "ready" -> {
                        val r = apiJson.decodeFromString(TranscriptReady.serializer(), data)
                        TranscriptEvent.Ready(r.active, r.summary)
                    }
                    "segments" ->
                        TranscriptEvent.Segments(
                            apiJson.decodeFromString(ListSerializer(Segment.serializer()), data),
                        )
                    "summary" ->
                        TranscriptEvent.NewSummary(apiJson.decodeFromString(Summary.serializer(), data))
                    "summary_error" ->
                        TranscriptEvent.SummaryError(apiJson.decodeFromString(ApiError.serializer(), data).error.orEmpty())
                    else -> null
                }
            }.getOrNull()
        // The downstream emit sits outside runCatching, so its exceptions, cancellation included,
        // propagate rather than being swallowed.
        if (decoded != null) downstream.emit(decoded)
    }
}
