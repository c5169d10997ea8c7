/*
 * Two overloads of collectRoomEvents collect the room's event flow and mirror each event into
 * Compose state holders that the caller owns. The first takes a booking and tracks the other
 * party: their video and audio tracks, whether their camera stream is paused, their connection
 * quality and a phase caption. The second handles local attribute changes, reconnects and
 * disconnects, and bumps a tick counter after every event. Both record per-track E2EE status keyed
 * by publication sid, and each suspends while it collects, so it needs its own coroutine.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.qualerex.team.api.Booking

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

suspend fun collectRoomEvents(
    room: Room,
    transcription: CallTranscription,
    booking: Booking,
    e2ee: SnapshotStateMap<String, Boolean>,
    remote: MutableState<VideoTrack?>,
    clientAudio: MutableState<RemoteAudioTrack?>,
    remotePaused: MutableState<Boolean>,
    phase: MutableState<String>,
    theirQuality: MutableState<ConnectionQuality>,
    reconnecting: MutableState<Boolean>,
    myQuality: MutableState<ConnectionQuality>,
) {
    room.events.events.collect { event ->
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                (event.track as? VideoTrack)?.let { remote.value = it }
                (event.track as? RemoteAudioTrack)?.let {
                    // New remote audio re-attaches transcription with the current local mic track
                    // and this track, so both sides feed it together.
                    clientAudio.value = it
                    transcription.attach(room.micTrack(), it)
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                // Compared with the track currently shown, so unsubscribing any other track leaves
                // the view alone; the paused flag is cleared together with the track.
                if (event.track == remote.value) {
                    remote.value = null
                    remotePaused.value = false
                }
                if (event.track == clientAudio.value) {
                    clientAudio.value = null
                    // The mic track stays attached and only the remote side is dropped.
                    transcription.attach(room.micTrack(), null)
                }
            }
            is RoomEvent.ParticipantConnected -> phase.value = "In call"
            is RoomEvent.ParticipantDisconnected -> {
                // clientAudio is not cleared here; in this code only TrackUnsubscribed clears it.
                remote.value = null
                remotePaused.value = false
                theirQuality.value = ConnectionQuality.UNKNOWN
                phase.value = "${booking.contactName} left the call"
            }
            is RoomEvent.Reconnecting -> reconnecting.value = true
            is RoomEvent.Reconnected -> reconnecting.value = false
            is RoomEvent.Disconnected -> {
                reconnecting.value = false
                phase.value = "The call ended"
            }
            is RoomEvent.ConnectionQualityChanged -> {
                // Any participant other than the local one writes theirQuality, so with several
                // remote participants the latest update wins.
                if (event.participant == room.localParticipant) myQuality.value = event.quality
                else theirQuality.value = event.quality
            }
            is RoomEvent.TrackStreamStateChanged -> {
                // Only camera publications count. The result is true only for a stream that is
                // paused while its publisher is not muted: PAUSED and unmuted gives true, while
                // PAUSED and muted gives false.
                if (event.trackPublication.source == Track.Source.CAMERA) {
                    remotePaused.value = event.streamState == Track.StreamState.PAUSED &&
                        !event.trackPublication.muted
                }
            }
            is RoomEvent.TrackMuted -> {
                // A remote camera mute clears the paused flag, and a local camera mute is ignored.
                if (event.publication.source == Track.Source.CAMERA &&
                    event.participant != room.localParticipant
                ) {
                    remotePaused.value = false
                }
            }
            is RoomEvent.TrackE2EEStateEvent -> {
                // Only OK and KEY_RATCHETED store true; any other state stores false and
                // overwrites the earlier value for that sid.
                e2ee[event.publication.sid] =
                    event.state == E2EEState.OK || event.state == E2EEState.KEY_RATCHETED
            }
            else -> {}
        }
    }
}

/** React to room events (attributes, reconnects, disconnect) and surface E2EE state per track. */
internal suspend fun collectRoomEvents(
    room: Room,
    transcription: CallTranscription,
    e2ee: SnapshotStateMap<String, Boolean>,
    transcribing: MutableState<Boolean>,
    reconnecting: MutableState<Boolean>,
    over: MutableState<Boolean>,
    phase: MutableState<String>,
    tick: MutableIntState,
) {
    room.events.events.collect { event ->
        when (event) {
            is RoomEvent.ParticipantAttributesChanged ->
                if (event.participant is LocalParticipant) {
                    // Only the local participant's attribute changes re-sync transcription through
                    // followAttribute.
                    followAttribute(transcription, transcribing, room)
                }
            is RoomEvent.Reconnecting -> reconnecting.value = true
            is RoomEvent.Reconnected -> {
                reconnecting.value = false
                // After a reconnect the attribute is followed again, the same way as after an
                // attribute change.
                followAttribute(transcription, transcribing, room)
            }
            is RoomEvent.Disconnected -> {
                reconnecting.value = false
                over.value = true
                // ROOM_DELETED and ROOM_CLOSED show the meeting as ended; every other reason is
                // reported as a disconnect.
                phase.value =
                    if (event.reason == DisconnectReason.ROOM_DELETED || event.reason == DisconnectReason.ROOM_CLOSED)
                        "The meeting has ended"
                    else
                        "You were disconnected from the meeting"
                // The transcription attribute is turned off once the room is gone.
                transcription.transcriptionAttribute(false)
            }
            is RoomEvent.TrackE2EEStateEvent ->
                e2ee[event.publication.sid] =
                    event.state == E2EEState.OK || event.state == E2EEState.KEY_RATCHETED
            else -> Unit
        }
        // This runs after every event, including those that fall to the else branch, so readers of
        // tick see a change on each event.
        tick.intValue = tick.intValue + 1
    }
}
