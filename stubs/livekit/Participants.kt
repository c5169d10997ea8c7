// Part of the LiveKit stand-in (see LiveKit.kt): participants and their publish settings.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoCodec
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoTrack

enum class ConnectionQuality { UNKNOWN, EXCELLENT, GOOD, POOR }

data class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true, val red: Boolean = true)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = VideoCodec.VP8.codecName,
    val videoSimulcastLayers: List<VideoPreset169> = emptyList(),
)

abstract class Participant(val identity: Identity?, val name: String?) {
    @JvmInline value class Identity(val value: String)

    var isSpeaking = false
    var attributes: Map<String, String> = emptyMap()
    val publications = mutableListOf<TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications.firstOrNull { it.source == source }

    val audioTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = publications.filter { it.source == Track.Source.MICROPHONE }.map { it to it.track }
    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = publications.filter { it.source == Track.Source.CAMERA }.map { it to it.track }

    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    /** Publishes [track] as [source], replacing an earlier publication of that source. */
    fun publish(source: Track.Source, track: Track?, muted: Boolean = false): TrackPublication {
        publications.removeAll { it.source == source }
        return TrackPublication("${identity?.value}-${source.name}", source, track, muted).also { publications += it }
    }
}

class RemoteParticipant(identity: String, name: String?) : Participant(Identity(identity), name)

/** Switching the microphone or camera on publishes a local track; off mutes its publication. */
class LocalParticipant(private val room: Room) : Participant(Identity("me"), null) {
    /**
     * The local identity is always "me" in this stub; in the SDK it comes from the server.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) = toggle(Track.Source.MICROPHONE, enabled) { LocalAudioTrack() }

    suspend fun setCameraEnabled(enabled: Boolean) = toggle(Track.Source.CAMERA, enabled) { VideoTrack() }

    private fun toggle(source: Track.Source, enabled: Boolean, create: () -> Track) {
        val publication = getTrackPublication(source)
        if (publication == null) { if (enabled) publish(source, create()) } else publication.muted = !enabled
    }

    internal fun unpublishAll() {
        publications.forEach { it.track?.stop() }
        publications.clear()
    }
}
