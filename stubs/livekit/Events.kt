// Part of the LiveKit stand-in (see LiveKit.kt): room events, emitted by the stand-in or a test.
package io.livekit.android.events

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow

class EventFlow<T> {
    val events = MutableSharedFlow<T>(extraBufferCapacity = 64)
}

suspend fun <T> EventFlow<T>.collect(collector: suspend (T) -> Unit) {
    events.collect { collector(it) }
}

/**
 * Only two reasons exist in this stub; the SDK's DisconnectReason has more values.
 */
enum class DisconnectReason { ROOM_DELETED, ROOM_CLOSED }

sealed class RoomEvent {
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantAttributesChanged(val participant: Participant) : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class TrackMuted(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackStreamStateChanged(val trackPublication: TrackPublication, val streamState: Track.StreamState) : RoomEvent()
    class TrackE2EEStateEvent(val participant: Participant, val publication: TrackPublication, val state: E2EEState) : RoomEvent()
    class ConnectionQualityChanged(val participant: Participant, val quality: ConnectionQuality) : RoomEvent()
}
