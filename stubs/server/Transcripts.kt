/*
 * API stand-in (see ApiServer.kt): call and meeting transcripts under
 * /api/bookings/{id}/transcript and /api/meetings/{id}/transcript: start, segments, stop, read with
 * `after`, the event stream, and the summary and "ask about the call" stand-ins, which are built
 * from the stored transcript's own text (no model writes them).
 */
package stubs.server

import com.qualerex.team.api.NewSegment
import com.qualerex.team.api.Segment
import com.qualerex.team.api.SegmentLimits
import com.qualerex.team.api.SegmentsStored
import com.qualerex.team.api.Summary
import com.qualerex.team.api.SummarySection
import com.qualerex.team.api.TranscriptMeta
import com.qualerex.team.api.TranscriptPage
import com.qualerex.team.api.TranscriptReady
import com.qualerex.team.api.TranscriptStarted
import com.qualerex.team.api.TranscriptState
import com.qualerex.team.api.TranscriptStopped
import java.io.IOException
import java.io.Writer
import java.time.Instant
import kotlinx.serialization.json.decodeFromJsonElement

/** One call's or meeting's transcript. */
class Transcript(var meta: TranscriptMeta) {
    /** Stored in the order they came, ids counting up from 1. */
    val segments = mutableListOf<Segment>()
    var summary: Summary? = null
    var summaryError: String? = null
    /** When the recent batches came, for the rate limit. */
    val batches = ArrayDeque<Long>()

    fun stop() {
        meta = meta.copy(active = false, endedAt = Instant.now().toString())
        summarise()
    }

    /** The stand-in's summary: the stored phrases sorted into points, actions and open questions. */
    fun summarise() {
        if (segments.isEmpty()) { summaryError = "Nothing was said to summarise."; return }
        val texts = segments.map { it.text }
        val questions = texts.filter { it.endsWith("?") }
        val actions = texts.filter { it !in questions && Regex("\\b(will|send|book|call)\\b", RegexOption.IGNORE_CASE).containsMatchIn(it) }
        val section = SummarySection("What was said", segments.first().startMs, segments.last().endMs, texts - (questions + actions).toSet(), actions, questions)
        summary = Summary((summary?.version ?: 0) + 1, listOf(section), Instant.now().toString())
        summaryError = null
    }
}

private fun Writer.event(name: String, data: String) {
    write("event: $name\ndata: $data\n\n")
    flush()
}

fun ApiServer.transcripts() {
    for (kind in listOf("bookings", "meetings")) {
        val at = "/api/$kind/{id}/transcript"

        route("GET", at) {
            val t = transcript(kind)
            val after = query["after"]?.toIntOrNull() ?: 0
            ok(TranscriptPage(t?.meta, t?.segments?.filter { it.id > after }.orEmpty(), null, t?.summary))
        }

        route("POST", "$at/start") {
            val language = need("language")
            if (language !in listOf("en", "es", "pt")) throw HttpError(400, "That language isn't offered.")
            val key = subject(kind)
            if (ended(kind)) throw HttpError(409, "It has ended.")
            val now = Instant.now().toString()
            val id = path["id"]!!
            val t = state.transcripts.getOrPut(key) {
                Transcript(TranscriptMeta(state.id("tr"), id.takeIf { kind == "bookings" }, id.takeIf { kind == "meetings" }, language, now, null, now, true))
            }
            t.meta = t.meta.copy(language = language, consentAt = now, endedAt = null, active = true)
            transcribing(kind, true)
            ok(TranscriptStarted(t.meta, attribute = false, summaries = true))
        }

        route("POST", "$at/segments") {
            val t = transcript(kind) ?: throw HttpError(404, "Not transcribed.")
            if (!t.meta.active) throw HttpError(409, "The transcript has ended.")
            val batch = body["segments"]?.let { json.decodeFromJsonElement<List<NewSegment>>(it) }.orEmpty()
            if (batch.isEmpty() || batch.size > SegmentLimits.BATCH || batch.sumOf { it.text.length } > SegmentLimits.BATCH_CHARS)
                throw HttpError(400, "A batch holds 1 to ${SegmentLimits.BATCH} phrases and ${SegmentLimits.BATCH_CHARS} characters.")
            val speakers = if (kind == "meetings") listOf("me") else listOf("adviser", "client")
            if (batch.any { it.speaker !in speakers || it.text.isBlank() || it.text.length > SegmentLimits.CHARS || it.startMs < 0 || it.endMs < it.startMs })
                throw HttpError(422, "A phrase can't be stored.")
            val now = System.currentTimeMillis()
            while (t.batches.isNotEmpty() && t.batches.first() < now - 10_000) t.batches.removeFirst()
            if (t.batches.size >= 20) throw HttpError(429, "Too many batches; slow down.")
            t.batches.addLast(now)
            for (s in batch) {
                val member = kind == "meetings"
                t.segments += Segment((t.segments.lastOrNull()?.id ?: 0) + 1, if (member) "member" else s.speaker, s.text.trim(), s.startMs, s.endMs,
                    if (member) me.id else null, if (member) me.name else null)
            }
            // As the conversation goes on, the summary is written again every minute of it.
            if (t.segments.last().endMs - (t.summary?.sections?.lastOrNull()?.toMs ?: 0) >= 60_000) t.summarise()
            ok(SegmentsStored(batch.size, t.segments.last().id))
        }

        route("POST", "$at/stop") {
            val t = transcript(kind)?.takeIf { it.meta.active } ?: throw HttpError(404, "Not transcribing.")
            t.stop()
            transcribing(kind, false)
            ok(TranscriptStopped(t.meta, attribute = false, finalSummary = t.summary != null))
        }

        // The live feed: `ready` first, then what changes, kept open with comments until the app goes.
        route("GET", "$at/events") {
            val t = transcript(kind) ?: throw HttpError(404, "Not transcribed.")
            var sent = t.segments.lastOrNull()?.id ?: 0
            var active = t.meta.active
            var summary = t.summary
            var error = t.summaryError
            val out = stream().writer()
            try {
                out.event("ready", json.encodeToString(TranscriptReady(active, summary)))
                while (true) {
                    state.await(10_000)
                    transcript(kind)
                    val fresh = t.segments.filter { it.id > sent }
                    if (fresh.isNotEmpty()) { sent = fresh.last().id; out.event("segments", json.encodeToString(fresh)) }
                    if (t.meta.active != active) { active = t.meta.active; out.event("state", json.encodeToString(TranscriptState(active))) }
                    if (t.summary != summary) { summary = t.summary; summary?.let { out.event("summary", json.encodeToString(it)) } }
                    if (t.summaryError != error) { error = t.summaryError; error?.let { out.event("summary_error", json.encodeToString(mapOf("error" to it))) } }
                    out.write(":\n\n")
                    out.flush()
                }
            } catch (e: IOException) {
                // The app closed the feed.
            }
        }

        // The stand-in's answer: the stored phrases that share a word with the question, streamed a few words at a time.
        route("POST", "$at/ask") {
            val question = need("question")
            val t = transcript(kind) ?: throw HttpError(404, "Not transcribed.")
            val words = question.lowercase().split(Regex("\\W+")).filter { it.length > 3 }.toSet()
            val found = t.segments.filter { s -> s.text.lowercase().split(Regex("\\W+")).any { it in words } }
            val out = stream().writer()
            if (t.segments.isEmpty()) out.event("error", json.encodeToString(mapOf("error" to "Nothing has been transcribed yet.")))
            else {
                val answer = if (found.isEmpty()) "The transcript doesn't mention that."
                    else "From the transcript: " + found.joinToString(" ") { "“${it.text}”" }
                Regex("\\S+\\s*").findAll(answer).map { it.value }.chunked(3)
                    .forEach { out.event("delta", json.encodeToString(mapOf("text" to it.joinToString("")))) }
                out.event("done", "{}")
            }
            out.close()
        }
    }
}

/** The transcript's key ("meetings/mt_1"), once the call or meeting is found and is this user's. */
private fun Call.subject(kind: String): String {
    val id = path["id"]!!
    if (me.role == "partner") throw HttpError(403, "Not yours.")
    if (kind == "bookings") {
        val b = state.bookings.firstOrNull { it.id == id } ?: throw HttpError(404, "No such call.")
        if (me.role != "admin" && b.adviser != me.name) throw HttpError(403, "This call is not yours.")
    } else {
        val m = state.meetings.firstOrNull { it.id == id } ?: throw HttpError(404, "No such meeting.")
        if (m.createdBy != me.id && m.host?.id != me.id && m.members.none { it.id == me.id }) throw HttpError(403, "Not in this meeting.")
    }
    return "$kind/$id"
}

private fun Call.ended(kind: String) =
    kind == "meetings" && state.meetings.first { it.id == path["id"] }.let { it.endedAt != null || Instant.now().isAfter(Instant.parse(it.endsAt)) }

/** The transcript, if there is one; a meeting that has ended stops its transcript. */
private fun Call.transcript(kind: String): Transcript? {
    val t = state.transcripts[subject(kind)] ?: return null
    if (t.meta.active && ended(kind)) t.stop()
    return t
}

/** A meeting's "Transcribing" flag follows its transcript. */
private fun Call.transcribing(kind: String, on: Boolean) {
    if (kind == "meetings") state.meetings.replaceAll { if (it.id == path["id"]) it.copy(transcription = on) else it }
}
