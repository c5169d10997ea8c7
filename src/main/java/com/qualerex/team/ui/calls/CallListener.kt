package com.qualerex.team.ui.calls

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import io.livekit.android.room.track.AudioTrack

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import livekit.org.webrtc.AudioTrackSink

// Live on-device transcription of a call.
//
// Both sides' audio tracks are captured through sinks, summed into one 16 kHz
// mono stream and fed to the on-device recogniser. Each finished segment is
// attributed to whichever side was louder while it was spoken.
class CallListener(
    private val context: Context,
    private val locale: String,
    private val t0: Long,
    private val onInterim: (String) -> Unit,
    private val onFinal: (speaker: String, text: String, startMs: Int, endMs: Int) -> Unit,
    private val onProblem: (String) -> Unit,
    private val mine: String = "adviser",
    private val theirs: String = "client",
) {
    private val main = Handler(Looper.getMainLooper())

    // One buffer per side. Each keeps its own energy (who talks more) and both
    // are summed for recognition.
    private val adviser = Side()
    private val client = Side()

    private var micTrack: AudioTrack? = null
    private var clientTrack: AudioTrack? = null

    private var recognizer: SpeechRecognizer? = null
    /**
     * Read by the pump thread and by callbacks on the main thread.
     */
    @Volatile private var running = false
    private var restarts = 0

    // When the utterance currently being recognised started, or null before
    // any speech in the current session.
    private var segmentStart: Long? = null

    private var pump: Thread? = null
    /**
     * Set on the main thread and written to by the pump thread.
     */
    @Volatile private var out: OutputStream? = null
    /**
     * The read end handed to the current session's recogniser, kept open until the intent has
     * been sent, that is until the next session or stop.
     */
    private var input: ParcelFileDescriptor? = null

    fun attachMic(track: AudioTrack?) {
        // Re-attaching the same track is a no-op, so the sink is never added twice.
        if (micTrack === track) return
        micTrack?.removeSink(adviser)
        micTrack = track
        track?.addSink(adviser)
    }

    fun attachClient(track: AudioTrack?) {
        if (clientTrack === track) return
        clientTrack?.removeSink(client)
        clientTrack = track
        track?.addSink(client)
    }

    fun start() {
        running = true
        // A daemon thread does not keep the process alive.
        pump = Thread(::pumpLoop, "transcript-mix").apply { isDaemon = true; start() }
        main.post(::session)
    }

    fun stop() {
        running = false
        micTrack?.removeSink(adviser)
        clientTrack?.removeSink(client)
        micTrack = null; clientTrack = null
        pump?.interrupt(); pump = null
        runCatching { out?.close() }; out = null
        runCatching { input?.close() }; input = null
        // Destroyed later on the main thread, where every other recogniser call runs.
        main.postDelayed({
            recognizer?.destroy()
            recognizer = null
        }, 1500)
    }

    // One recognition session fed by the mixed audio through a fresh pipe.
    // The recogniser itself is reused across sessions; the previous pipe's
    // write end is closed.
    private fun session() {
        if (!running) return
        val rec = recognizer ?: SpeechRecognizer.createOnDeviceSpeechRecognizer(context).apply {
            setRecognitionListener(listener)
            recognizer = this
        }
        val pipe = ParcelFileDescriptor.createPipe()
        runCatching { out?.close() }
        // Closing the previous stream closes its write end, which ends the audio of the previous
        // session.
        out = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        segmentStart = null

        val intent = intent(locale).apply {
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
            // Segmented session: results arrive per segment through
            // onSegmentResults instead of once at the end.
            putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
        }
        rec.startListening(intent)
        // The intent is only queued here and sent to the service later, so our copy of the read
        // end is closed with the next session or at stop, not now.
        runCatching { input?.close() }
        input = pipe[0]
    }

    private fun restart(delay: Long) {
        if (!running) return
        main.postDelayed(::session, delay)
    }

    private val listener = object : RecognitionListener {
        // Reaching ready resets the count, so backoff only counts consecutive failures.
        override fun onReadyForSpeech(params: Bundle?) { restarts = 0 }
        override fun onBeginningOfSpeech() {
            // Keep the first start within a segment; later speech events don't move it.
            if (segmentStart == null) segmentStart = System.currentTimeMillis()
        }
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            // Partial text can arrive without onBeginningOfSpeech, so its arrival marks the start
            // instead.
            if (text.isNotBlank() && segmentStart == null) {
                segmentStart = System.currentTimeMillis()
            }
            onInterim(text)
        }

        override fun onResults(results: Bundle?) {
            results?.let(::finish)
            // The session is over, so start another one shortly.
            restart(100)
        }

        // One segment finished while the session carries on.
        override fun onSegmentResults(segmentResults: Bundle) {
            finish(segmentResults)
        }

        override fun onEndOfSegmentedSession() { restart(100) }

        override fun onError(error: Int) {
            // Errors arriving after stop are ignored.
            if (!running) return
            when (error) {
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    running = false
                    onProblem("Harborlight Desk needs the microphone permission to transcribe.")
                }
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                    running = false
                    onProblem("This phone can't transcribe this language on the device.")
                }
                else -> {
                    // Rebuild the recogniser and retry, backing off after a few
                    // failures and giving up after too many.
                    if (++restarts > 20) {
                        running = false
                        onProblem("Transcription stopped on this phone. Try again.")
                        return
                    }
                    // Dropping the recogniser makes the next session create a fresh one.
                    recognizer?.destroy()
                    recognizer = null
                    // Failures 1 to 3 retry after 300 ms, 4 to 20 after 2 s, and the 21st gives
                    // up.
                    restart(if (restarts > 3) 2_000L else 300L)
                }
            }
        }
    }

    private fun finish(results: Bundle) {
        val text = results
            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.trim().orEmpty()
        val end = System.currentTimeMillis()
        // Without a recorded start, assume the utterance began two seconds ago.
        val start = segmentStart ?: (end - 2_000L)
        segmentStart = null
        // Both energies are reset on every finish, empty results included; a tie goes to this
        // side.
        val mineEnergy = adviser.takeEnergy()
        val theirsEnergy = client.takeEnergy()
        // Clear the interim line; an empty result produces no transcript entry.
        onInterim("")
        if (text.isEmpty()) return
        // Times are milliseconds since t0, clamped at zero.
        onFinal(
            if (theirsEnergy > mineEnergy) theirs else mine,
            text,
            (start - t0).coerceAtLeast(0).toInt(),
            (end - t0).coerceAtLeast(0).toInt(),
        )
    }

    // One side of the call: downmixes incoming 16-bit PCM to mono, decimates
    // it to RATE by averaging, and keeps the samples and their energy until
    // they are drained.
    private class Side : AudioTrackSink {
        private val lock = Any()
        private var buffer = ShortArray(RATE * 2)
        private var size = 0
        private var energy = 0.0

        override fun onData(
            audioData: ByteBuffer,
            bitsPerSample: Int,
            sampleRate: Int,
            numberOfChannels: Int,
            numberOfFrames: Int,
            absoluteCaptureTimestampMs: Long,
        ) {
            if (bitsPerSample != 16 || sampleRate <= 0 || numberOfChannels <= 0) return
            // Duplicate so the sink's own buffer position is left untouched; samples arrive in
            // native byte order.
            val src = audioData.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
            // Never read more frames than the buffer holds, even if numberOfFrames claims more.
            val frames = minOf(numberOfFrames, src.remaining() / numberOfChannels)
            if (frames <= 0) return
            val ratio = sampleRate.toDouble() / RATE
            // At 48 kHz the ratio is 3, so 480 frames (10 ms) become 160 output samples. Below 16
            // kHz the ratio is under 1 and input samples are repeated.
            val outCount = (frames / ratio).toInt()

            synchronized(lock) {
                // Drop the oldest samples when the buffer would overflow.
                if (size + outCount > buffer.size) {
                    val drop = size + outCount - buffer.size
                    System.arraycopy(buffer, drop, buffer, 0, size - drop)
                    size -= drop
                }
                repeat(outCount) { i ->
                    val pos = (i * ratio).toInt()
                    // Each output averages at least one frame and never reads past the last frame.
                    val end = (((i + 1) * ratio).toInt()).coerceAtLeast(pos + 1)
                        .coerceAtMost(frames)
                    var acc = 0L
                    for (f in pos until end) {
                        for (c in 0 until numberOfChannels) {
                            acc += src.get(f * numberOfChannels + c)
                        }
                    }
                    // Divides by frames times channels; 3 stereo frames average 6 values.
                    val mono = (acc / ((end - pos) * numberOfChannels)).toInt()
                    buffer[size++] = mono.toShort()
                    // Squared samples accumulate until takeEnergy, so the energy covers everything
                    // since the previous finished segment.
                    energy += mono.toDouble() * mono.toDouble()
                }
            }
        }

        fun drain(): ShortArray =
            synchronized(lock) {
                val out = buffer.copyOf(size)
                size = 0
                out
            }

        fun takeEnergy(): Double =
            synchronized(lock) {
                val e = energy
                energy = 0.0
                e
            }
    }

    // Every 20 ms both sides are drained, summed with clipping and written to
    // the recogniser's pipe.
    private fun pumpLoop() {
        // 2560 samples is 160 ms at 16 kHz; this buffer is reused and only larger batches allocate
        // a new one.
        val bytes = ByteBuffer.allocate(2560 * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (running) {
            try {
                Thread.sleep(20)
            } catch (e: InterruptedException) {
                return
            }
            val a = adviser.drain()
            val b = client.drain()
            // The shorter side is padded with silence so neither side's samples are dropped.
            val n = maxOf(a.size, b.size)
            if (n == 0) continue
            val need = n * 2
            val chunk = if (need <= bytes.capacity()) bytes.also { it.clear() }
                else ByteBuffer.allocate(need).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until n) {
                val s = (if (i < a.size) a[i].toInt() else 0) +
                    (if (i < b.size) b[i].toInt() else 0)
                // Clip the sum, so 30000 + 10000 becomes 32767 instead of wrapping.
                chunk.putShort(s.coerceIn(-32768, 32767).toShort())
            }
            try {
                // out is swapped on the main thread, so it may be null or already closed here;
                // write errors are ignored.
                out?.write(chunk.array(), 0, need)
            } catch (e: IOException) {
            }
        }
    }

    data class Prepared(
        val locale: String,
        val note: String?,
        val ready: Boolean,
        val unsupported: Boolean = false,
    )

    companion object {
        const val RATE = 16000

        fun intent(locale: String) =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }

        /**
         * On-device recognition support checks need Android 13 or later.
         */
        fun supported(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

        // Picks the best on-device locale for the language: an installed one
        // is ready, a pending one is not yet, and a supported but missing one
        // gets its model download started.
        suspend fun prepare(context: Context, language: String): Prepared {
            val wanted = when (language) {
                "es" -> listOf("es-ES", "es")
                "pt" -> listOf("pt-PT", "pt-BR", "pt")
                else -> listOf("en-GB", "en-US", "en")
            }
            // The recogniser is destroyed whether the check succeeds, fails or is cancelled.
            val support = suspendCancellableCoroutine<RecognitionSupport?> { cont ->
                val rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                rec.checkRecognitionSupport(
                    intent(wanted.first()),
                    context.mainExecutor,
                    object : RecognitionSupportCallback {
                        override fun onSupportResult(res: RecognitionSupport) {
                            rec.destroy()
                            // Guards against resuming after cancellation.
                            if (cont.isActive) cont.resume(res)
                        }
                        override fun onError(error: Int) {
                            rec.destroy()
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                )
                cont.invokeOnCancellation { rec.destroy() }
            }
            // If the support check fails, go ahead with the first preference.
            if (support == null) return Prepared(wanted.first(), null, ready = true)
            pick(wanted, support.installedOnDeviceLanguages)?.let { locale ->
                return Prepared(locale, note(language, locale), ready = true)
            }
            if (pick(wanted, support.pendingOnDeviceLanguages) != null) {
                // A pending download reports the first preference, not the pending locale.
                return Prepared(wanted.first(), null, ready = false)
            }
            val downloadable = pick(wanted, support.supportedOnDeviceLanguages)
                ?: return Prepared(wanted.first(), null, ready = false, unsupported = true)
            val rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            // Only starts the download; the result still reports not ready.
            rec.triggerModelDownload(intent(downloadable))
            // The request is only queued until the service binds, so the recogniser is destroyed
            // later on the main thread, as stop() does.
            Handler(Looper.getMainLooper()).postDelayed({ rec.destroy() }, 1500)
            return Prepared(downloadable, null, ready = false)
        }

        // Exact match in order of preference first, then any variant of the
        // base language.
        private fun pick(wanted: List<String>, have: List<String>?): String? {
            val have = have ?: emptyList()
            // Exact matches first, in order of preference, ignoring case.
            wanted.forEach { w -> have.firstOrNull { it.equals(w, ignoreCase = true) }?.let { return it } }
            // The last entry of every list is the bare language, so "pt" also matches a variant
            // such as "pt-AO".
            return have.firstOrNull { it.substringBefore('-').equals(wanted.last(), ignoreCase = true) }
        }

        private fun note(language: String, locale: String): String? = when {
            language == "pt" && locale.startsWith("pt-BR", ignoreCase = true) ->
                "European Portuguese isn't available for transcription on this phone, so Brazilian Portuguese is used."
            else -> null
        }
    }

}
