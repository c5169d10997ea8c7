package com.qualerex.team.api

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes one server-sent event into the deltas the sheet reveals, and anything else that
 * is simply ignored.
 *
 * An `error` event always marks a failure.  Unknown event names fall through, so the
 * answer keeps flowing.
 *
 * An exception thrown here (the error event) travels out of this collector to whoever
 * collects the answer.
 */
internal class AskAboutCallCollector(
    private val flow: FlowCollector<String>,
    private val done: Ref.BooleanRef,
) : FlowCollector<Pair<String, String>> {
    /**
     * Each event is decoded before its name is checked, so "done" and unknown names also attempt
     * the decode; a failed decode never stops the stream.
     */
    override suspend fun emit(value: Pair<String, String>) {
        val (event, data) = value

        /* Deliberately tolerant: a payload that does not decode is treated as no payload. */
        val delta = runCatching { apiJson.decodeFromString(AskDelta.serializer(), data) }.getOrNull()

        // A delta without text emits nothing. "done" only raises the flag for the caller to read
        // and does not end collection here. An error event whose payload lacks a message still
        // fails, with the fixed text.
        when (event) {
            "delta" -> delta?.text?.let { flow.emit(it) }
            "done" -> done.element = true
            "error" -> throw ApiException(502, delta?.error ?: "the answer could not be written just now")
        }
    }
}
