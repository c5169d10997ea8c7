package com.qualerex.team.ui.calls

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualerex.team.api.Api
import com.qualerex.team.api.ApiException
import com.qualerex.team.api.CallSubject
import com.qualerex.team.api.NewSegment
import com.qualerex.team.api.Segment
import com.qualerex.team.api.SignedOut
import com.qualerex.team.api.Summary
import com.qualerex.team.api.TranscriptEvent
import com.qualerex.team.api.TranscriptMeta
import io.livekit.android.room.track.AudioTrack
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The live transcript of a call or meeting.
 *
 * Phrases are recognized on the device by [CallListener], posted to
 * the server in batches, and the server's copy is followed as it
 * grows.
 */
class CallTranscription(
    /** The call or meeting. */
    val subject: CallSubject,
    private val api: Api,
    private val context: Context,
    /** The signed-in staff member's id, to tell their own lines apart. */
    private val myStaffId: String? = null,
    private val words: (Throwable) -> String,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val meeting: Boolean get() = subject is CallSubject.TeamMeeting

    var meta by mutableStateOf<TranscriptMeta?>(null); private set
    private val segments = mutableStateListOf<Segment>()
    private val pending = mutableStateListOf<Pending>()
    /** What the recognizer is hearing right now, not yet a phrase. */
    var interim by mutableStateOf(""); internal set
    var summary by mutableStateOf<Summary?>(null); private set
    var summaryNote by mutableStateOf<String?>(null); private set
    var listening by mutableStateOf(false); private set
    /** "Starting…" / "Stopping…" while a transition is in flight. */
    var busy by mutableStateOf<String?>(null); private set
    /** The error to show, or null. */
    var problem by mutableStateOf<String?>(null)
    /** A note to show from preparing the recognizer. */
    var note by mutableStateOf<String?>(null); private set
    /** Why this phone can't transcribe, or null if it can. */
    val unavailable: String? =
        if (CallListener.supported(context)) null else NEEDS_DEVICE
    /** The server refused the transcript (HTTP 403 or 404). */
    var hidden by mutableStateOf(false); private set
    var language by mutableStateOf("en")

    /**
     * False while no transcript has loaded.
     */
    val active: Boolean get() = meta?.active == true

    /** One line on the screen: a saved phrase, or one not yet saved. */
    data class Line(
        val id: String,
        val label: String,
        val mine: Boolean,
        val text: String,
        val startMs: Int,
        val local: Boolean,
    )

    val lines: List<Line>
        get() = (segments.map {
            Line(
                "s${it.id}", speakerLabel(it.speaker, it.name, it.speakerStaffId, myStaffId),
                isMine(it.speaker, it.speakerStaffId, myStaffId), it.text,
                it.startMs, false,
            )
        } + pending.map {
            Line(
                "p${it.key}", speakerLabel(it.segment.speaker, null, null, myStaffId),
                isMine(it.segment.speaker, null, myStaffId), it.segment.text,
                it.segment.startMs, true,
            )
        }).sortedBy { it.startMs }

    suspend fun load() {
        // Set before the request, so a failed load isn't repeated by a second call.
        if (loaded) return
        loaded = true
        try {
            val payload = api.transcript(subject)
            meta = payload.transcript
            payload.transcript?.let { language = it.language }
            add(payload.segments)
            summary = payload.summary
            // Events are followed only once a transcript exists.
            if (meta != null) follow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (e.status == 403 || e.status == 404) hidden = true else problem = words(e)
        } catch (e: Throwable) {
            problem = words(e)
        }
    }
    private var loaded = false

    /** Follow the transcript's events from the server, reconnecting
     *  with a growing delay. */
    private var follower: Job? = null
    private var lastId = 0
    private fun follow() {
        // Only one follower runs at a time.
        if (follower != null) return
        follower = scope.launch {
            var delayMs = 1_000L
            while (isActive) {
                try {
                    // Fetches what was missed while disconnected before subscribing again. A
                    // failed fetch doesn't stop the subscription attempt.
                    runCatching { api.transcript(subject, lastId) }.onSuccess { add(it.segments) }
                    api.transcriptEvents(subject).collect { event ->
                        delayMs = 1_000L
                        apply(event)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: SignedOut) {
                    return@launch
                } catch (e: ApiException) {
                    // Clearing follower lets a later follow() start again. A sign-out leaves it
                    // set, so following doesn't restart.
                    if (e.status == 404) { follower = null; return@launch }
                } catch (e: Throwable) {
                    // A dropped live feed; come back for what was missed.
                }
                // Backoff runs 1, 2, 4, 8, 16, then 30 seconds at most. A stream that simply ends
                // is also reconnected.
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(30_000L)
            }
        }
    }

    internal fun apply(event: TranscriptEvent) {
        when (event) {
            is TranscriptEvent.Ready -> {
                // Without meta these state events change nothing.
                meta = meta?.copy(active = event.active)
                event.summary?.let { summary = it }
            }
            is TranscriptEvent.Segments -> add(event.list)
            is TranscriptEvent.NewSummary -> {
                summary = event.summary
                summaryNote = null
            }
            is TranscriptEvent.SummaryError -> summaryNote = event.error
            is TranscriptEvent.State -> meta = meta?.copy(active = event.active)
        }
    }

    private fun add(list: List<Segment>) {
        if (list.isEmpty()) return
        // Reconnects fetch only segments after the highest id seen so far.
        lastId = maxOf(lastId, list.maxOf { it.id })
        // The catch-up fetch and the live events can deliver the same segment, so ids already held
        // are skipped, and retire no second local copy.
        val knownIds = segments.map { it.id }.toHashSet()
        val fresh = list.filter { it.id !in knownIds }
        segments.addAll(fresh)
        // Retire each local copy that now has a confirmed twin.
        for (s in fresh) {
            // Pieces of one split phrase share startMs and endMs. Each stored segment retires only
            // the first matching local copy, so the pieces pair up one to one in order.
            val index = pending.indexOfFirst { samePhrase(it.segment, s, myStaffId) }
            if (index >= 0) pending.removeAt(index)
        }
    }

    /** Begin recording as, and on behalf of, the attendee. */
    fun start(): Job = scope.launch {
        try {
            problem = null
            busy = "Starting…"
            try {
                // A null locale means prepareLocale() has already set problem. busy is still
                // cleared in finally.
                val locale = prepareLocale() ?: return@launch
                val started = api.startTranscript(subject, language)
                meta = started.transcript
                if (!started.summaries) summaryNote =
                    "Summaries aren't set up on the server; the transcript is still saved."
                follow()
                listen(locale, started.transcript)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                problem = if (e.status == 503) "Transcription isn't set up yet." else words(e)
            } catch (e: Throwable) {
                problem = "Transcription couldn't start on this phone. Please try again."
                // A transcript already started on the server is stopped again.
                if (meta?.active == true) stopOnServer()
            }
        } finally {
            busy = null
        }
    }

    /** Resume listening to a transcript that is already active. */
    fun resume(): Job = scope.launch {
        val current = meta ?: return@launch
        if (!current.active || listening || busy != null) return@launch
        language = current.language
        val locale = prepareLocale() ?: return@launch
        listen(locale, current)
    }

    /**
     * React to the room's transcription attribute being switched on
     * or off.
     *
     * On, the transcript is fetched again and, if it is active,
     * listening starts. Off, the transcript is marked inactive locally
     * and the listener is stopped.
     */
    fun transcriptionAttribute(on: Boolean) {
        if (on) {
            scope.launch {
                // Repeated attribute events while a fetch is in flight are ignored.
                if (listening || busy != null || joiningRoom) return@launch
                joiningRoom = true
                try {
                    val payload = api.transcript(subject, lastId)
                    val current = payload.transcript ?: return@launch
                    meta = current
                    add(payload.segments)
                    payload.summary?.let { summary = it }
                    follow()
                    // Checked again because listening or a start may have begun during the fetch.
                    if (!current.active || listening || busy != null) return@launch
                    language = current.language
                    val locale = prepareLocale() ?: return@launch
                    listen(locale, current)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    if (e.status == 403 || e.status == 404) hidden = true else problem = words(e)
                } catch (e: Throwable) {
                    problem = words(e)
                } finally {
                    joiningRoom = false
                }
            }
        } else {
            // Mark the transcript inactive and stop the local recognizer.
            scope.launch {
                meta = meta?.copy(active = false)
                if (listening) stopListening()
            }
        }
    }

    private var joiningRoom = false

    /**
     * The locale the on-device recognizer uses for [language], or null
     * with a [problem] set if it cannot be had.
     */
    private suspend fun prepareLocale(): String? {
        // The on-device recognizer is used only from SDK 33.
        if (unavailable != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            problem = unavailable ?: NEEDS_DEVICE
            return null
        }
        // The previous note is cleared before preparing.
        note = null
        val prepared = CallListener.prepare(context, language)
        if (prepared.unsupported) {
            // Falls back to the language code when it isn't in LANGUAGES.
            val word = LANGUAGES.find { it.first == language }?.second ?: language
            problem = "This phone can't transcribe $word on the device."
            return null
        }
        if (!prepared.ready) {
            val word = LANGUAGES.find { it.first == language }?.second ?: language
            problem = "Downloading the speech model for $word. Try again in a minute."
            return null
        }
        note = prepared.note
        return prepared.locale
    }

    private fun listen(locale: String, current: TranscriptMeta) {
        if (listening || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Times are measured from when the transcript was created, or
        // from now if that can't be read.
        val since = runCatching { Instant.parse(current.createdAt).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
        val listener = CallListener(
            context, locale, since,
            { text -> scope.launch { interim = text } },
            { speaker, text, startMs, endMs ->
                scope.launch {
                    enqueue(NewSegment(speaker = speaker, text = text, startMs = startMs, endMs = endMs))
                }
            },
            { why -> scope.launch { reportProblem(this@CallTranscription, why) } },
            if (meeting) "me" else "adviser",
        )
        // The mic may still be null here. attach() hands it over when it arrives.
        listener.attachMic(mic)
        // In a meeting only the attendee's own microphone is transcribed.
        if (!meeting) listener.attachClient(client)
        listener.start()
        this.listener = listener
        listening = true
        flusher = scope.launch {
            while (isActive) {
                delay(2_000)
                flush()
            }
        }
    }

    private var listener: CallListener? = null
    private var flusher: Job? = null
    private var mic: AudioTrack? = null
    private var client: AudioTrack? = null

    /**
     * Give the recorder the call's local audio tracks.
     *
     * Before a recorder exists this holds the tracks and hands them
     * over when recording starts.
     */
    fun attach(mic: AudioTrack?, client: AudioTrack?) {
        // A meeting records only its attendee.
        this.mic = mic
        // A meeting never gets the client track, even if one is passed.
        this.client = if (meeting) null else client
        listener?.attachMic(mic)
        listener?.attachClient(this.client)
    }

    internal suspend fun stopListening() {
        // State is cleared before suspending, so a second caller sees listening false and a new
        // start isn't blocked.
        flusher?.cancel()
        flusher = null
        val current = listener
        listener = null
        listening = false
        if (current != null) {
            current.stop()
            // The last phrase is delivered a little after stop(); give it a
            // moment, then send whatever is in hand.
            delay(1_200)
        }
        interim = ""
        // Drains so no recognized phrase is left unsent.
        flush(drain = true)
    }

    /** Stop recording as the attendee. */
    fun stop(): Job = scope.launch {
        try {
            busy = "Stopping…"
            stopListening()
            stopOnServer()
        } finally {
            busy = null
        }
    }

    private suspend fun stopOnServer() {
        try {
            meta = api.stopTranscript(subject).transcript
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (e.status != 404) problem = words(e)
        } catch (e: Throwable) {
            problem = words(e)
        }
    }

    /**
     * The call or meeting ended. Recording stops, and then this
     * object's scope is cancelled.
     */
    fun callEnded() {
        // Cancelled first so a dropped feed doesn't reconnect after the call.
        follower?.cancel(); follower = null
        askJob?.cancel()
        scope.launch {
            try {
                if (meeting) {
                    // In a meeting only our own voice was recorded.
                    if (listening) stopListening()
                } else if (listening || active) {
                    // A redundant stop returns 404, which is ignored.
                    stopListening()
                    stopOnServer()
                }
            } finally {
                // Runs even if stopping fails. Nothing launched on this scope runs after it.
                scope.cancel()
            }
        }
    }

    // ---- the posting line -----------------------------------------

    /** A phrase posted from here, shown until the server's copy
     *  arrives. */
    private data class Pending(val key: Int, val segment: NewSegment)
    private var pendingKey = 0

    internal fun enqueue(segment: NewSegment) {
        // A long phrase is split by the word into pieces of at most
        // 2,000 characters.
        for (text in pieces(segment.text)) {
            // endMs is never earlier than startMs.
            val piece = segment.copy(text = text, endMs = maxOf(segment.endMs, segment.startMs))
            queue.addLast(piece)
            pending.add(Pending(++pendingKey, piece))
        }
    }

    private val queue = ArrayDeque<NewSegment>()
    private val posting = Mutex()
    private var retryAt = 0L

    /**
     * Post what is queued, in order, one batch at a time. [drain]
     * keeps going until the queue is empty, ignoring the retry delay.
     */
    private suspend fun flush(drain: Boolean = false) {
        posting.withLock {
            // Outside a drain, nothing is posted until the retry time has passed.
            if (!drain && System.currentTimeMillis() < retryAt) return
            while (queue.isNotEmpty()) {
                val batch = mutableListOf<NewSegment>()
                var size = 0
                for (row in queue) {
                    // A batch holds at most 50 rows and 20,000 characters. pieces() caps a row at
                    // 2,000 characters, so the first row always fits and every pass makes
                    // progress.
                    if (batch.size >= 50 || size + row.text.length > 20_000) break
                    batch.add(row)
                    size += row.text.length
                }
                try {
                    api.postSegments(subject, batch)
                    // Clears only this loop's own retry message, never an unrelated problem.
                    if (problem == SAVE_RETRY) problem = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    when (e.status) {
                        // The batch was refused; it is dropped below
                        // rather than retried, and its lines stop showing.
                        400, 422 -> pending.removeAll { p -> batch.any { it === p.segment } }
                        409 -> { // the transcript has since ended
                            queue.clear(); pending.clear()
                            // Launched separately because stopListening() flushes again and would
                            // wait on the posting mutex held right here.
                            if (listening) scope.launch { stopListening() }
                            meta = meta?.copy(active = false)
                            return
                        }
                        else -> {
                            // Wait longer after a 429; the words stay
                            // queued.
                            retryAt = System.currentTimeMillis() +
                                if (e.status == 429) 15_000 else 4_000
                            problem = SAVE_RETRY
                            return
                        }
                    }
                } catch (e: Throwable) {
                    retryAt = System.currentTimeMillis() + 4_000
                    problem = SAVE_RETRY
                    return
                }
                // Removes the batch just posted, or just refused with 400/422, from the front of
                // the queue. Phrases enqueued while the post was suspended sit behind it, so they
                // stay queued.
                repeat(minOf(batch.size, queue.size)) { queue.removeFirst() }
                // The 2-second flusher posts one batch per tick. Only a drain keeps going until
                // the queue is empty.
                if (!drain) return
            }
        }
    }

    // ---- asking the record ----------------------------------------

    var question by mutableStateOf(""); private set
    var answer by mutableStateOf(""); internal set
    var asking by mutableStateOf(false); private set
    var askProblem by mutableStateOf<String?>(null); private set
    private var askJob: Job? = null

    /** Ask a question about the transcript, after posting what is
     *  queued. */
    fun ask(text: String) {
        val prompt = text.trim()
        // Blank questions, and questions asked while one is in flight, are ignored.
        if (prompt.isEmpty() || asking) return
        askJob?.cancel()
        question = prompt
        answer = ""
        askProblem = null
        asking = true
        askJob = scope.launch {
            try {
                // Posts everything queued first, so the answer covers the latest words.
                flush(drain = true)
                api.askAboutCall(subject, prompt).collect { chunk ->
                    answer += chunk
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                askProblem = if (e.status == 503)
                    "Questions about the ${if (meeting) "meeting" else "call"} aren't set up yet."
                else words(e)
            } catch (e: Throwable) {
                askProblem = "The answer was interrupted. Try again."
            } finally {
                asking = false
            }
        }
    }

    fun cancelAsk() {
        askJob?.cancel()
        asking = false
    }

    companion object {
        const val NEEDS_DEVICE =
            "Live transcription needs Android 13 or later with on-device " +
            "speech recognition, an iPhone, or Chrome on a computer."
        private const val SAVE_RETRY =
            "The transcript couldn't be saved just now; retrying."
        val LANGUAGES = listOf(
            "en" to "English", "es" to "Español", "pt" to "Português",
        )

        fun pieces(text: String): List<String> {
            // Runs of whitespace collapse to one space before splitting.
            var rest = text.trim().replace(Regex("\\s+"), " ")
            val out = mutableListOf<String>()
            while (rest.length > 2_000) {
                val head = rest.take(2_000)
                // Cuts at the last space if it lies past 1,000 characters, otherwise hard at
                // 2,000. For example, 4,500 characters without spaces give pieces of 2,000, 2,000
                // and 500.
                val cut = head.lastIndexOf(' ').takeIf { it > 1_000 } ?: head.length
                out.add(rest.substring(0, cut).trim())
                rest = rest.substring(cut).trimStart()
            }
            if (rest.isNotEmpty()) out.add(rest)
            return out
        }

        /** The label a line is shown with. */
        fun speakerLabel(speaker: String, name: String?, speakerStaffId: String?, myStaffId: String?): String {
            // Checked first, so the attendee's own client-side speaker names never show.
            if (isMine(speaker, speakerStaffId, myStaffId)) return "You"
            if (speaker == "client") return "Client"
            return name?.takeIf { it.isNotBlank() } ?: "A colleague"
        }

        /** Whether a line's words are the signed-in attendee's own. */
        fun isMine(speaker: String, speakerStaffId: String?, myStaffId: String?): Boolean =
            when (speaker) {
                "adviser", "me" -> true
                "member" -> myStaffId != null && speakerStaffId == myStaffId
                else -> false
            }

        /** Whether a stored segment is the server's copy of a phrase
         *  posted from here. */
        fun samePhrase(local: NewSegment, stored: Segment, myStaffId: String?): Boolean =
            (local.speaker == stored.speaker ||
                local.speaker == "me" && stored.speaker == "member" &&
                (myStaffId == null || stored.speakerStaffId == myStaffId)) &&
            local.startMs == stored.startMs &&
            local.endMs == stored.endMs

        fun clock(ms: Int): String {
            // Negative times show as 0:00. For example, 65,000 ms gives "1:05", and 3,725,000 ms
            // gives "1:02:05".
            val total = maxOf(0, ms / 1000)
            val hours = total / 3600
            val minutes = total % 3600 / 60
            val seconds = total % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
            else "%d:%02d".format(minutes, seconds)
        }
    }
}
