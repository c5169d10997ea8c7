// Part of the LiveKit stand-in (see LiveKit.kt): tracks that carry no media; audio sinks get
// 10 ms frames of 48 kHz mono 16-bit silence.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer
import java.nio.ByteBuffer
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import livekit.org.webrtc.AudioTrackSink

abstract class Track {
    enum class Source { CAMERA, MICROPHONE }
    /**
     * Only PAUSED exists in this stub; the SDK's StreamState also has ACTIVE.
     */
    enum class StreamState { PAUSED }

    open fun stop() {}
}

class TrackPublication(val sid: String, val source: Track.Source, val track: Track?, var muted: Boolean)

abstract class AudioTrack : Track() {
    private val sinks = mutableSetOf<AudioTrackSink>()
    private var timer: Timer? = null

    fun addSink(sink: AudioTrackSink) = synchronized(sinks) {
        sinks += sink
        if (timer == null) timer = fixedRateTimer("audio-track", daemon = true, period = 10) {
            val frame = ByteBuffer.allocateDirect(480 * 2)
            synchronized(sinks) { sinks.toList() }
                .forEach { it.onData(frame.duplicate(), 16, 48_000, 1, 480, System.currentTimeMillis()) }
        }
    }

    fun removeSink(sink: AudioTrackSink) = synchronized(sinks) {
        sinks -= sink
        // Removing the last sink stops the track in this stub; the SDK's removeSink only detaches
        // that sink.
        if (sinks.isEmpty()) stop()
    }

    override fun stop() = synchronized(sinks) { timer?.cancel(); timer = null }
}

class LocalAudioTrack : AudioTrack()

class RemoteAudioTrack : AudioTrack()

open class VideoTrack : Track() {
    val renderers = mutableSetOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) { renderers += renderer }

    fun removeRenderer(renderer: TextureViewRenderer) { renderers -= renderer }
}

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class LocalVideoTrackOptions(val captureParams: VideoCaptureParameter = VideoPreset169.H720.capture)

enum class VideoPreset169(val capture: VideoCaptureParameter, val encoding: VideoEncoding) {
    H180(VideoCaptureParameter(320, 180, 15), VideoEncoding(160_000, 15)),
    H360(VideoCaptureParameter(640, 360, 30), VideoEncoding(450_000, 30)),
    H720(VideoCaptureParameter(1280, 720, 30), VideoEncoding(1_700_000, 30)),
}

enum class VideoCodec(val codecName: String) { VP8("vp8") }
