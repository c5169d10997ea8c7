// Part of the LiveKit stand-in (see LiveKit.kt): the audio sink.
package livekit.org.webrtc

import java.nio.ByteBuffer

interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    )
}
