package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant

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
    // Counts every event, ignored ones included, so anything reading tick sees each room event.
    room.events.events.collect { event ->
        when (event) {
            is RoomEvent.ParticipantAttributesChanged ->
                if (event.participant is LocalParticipant) {
                    followAttribute(transcription, transcribing, room)
                }
            is RoomEvent.Reconnecting -> reconnecting.value = true
            is RoomEvent.Reconnected -> {
                reconnecting.value = false
                // Re-read the attribute after a reconnect instead of waiting for the next change
                // event.
                followAttribute(transcription, transcribing, room)
            }
            is RoomEvent.Disconnected -> {
                // Clear reconnecting so a disconnect mid-reconnect doesn't leave that flag set.
                reconnecting.value = false
                over.value = true
                // Only a deleted or closed room reads as the meeting ending; every other reason
                // reads as a disconnect.
                phase.value =
                    if (event.reason == DisconnectReason.ROOM_DELETED || event.reason == DisconnectReason.ROOM_CLOSED)
                        "The meeting has ended"
                    else
                        "You were disconnected from the meeting"
                transcription.transcriptionAttribute(false)
            }
            is RoomEvent.TrackE2EEStateEvent ->
                e2ee[event.publication.sid] =
                    event.state == E2EEState.OK || event.state == E2EEState.KEY_RATCHETED
            else -> Unit
        }
        tick.intValue = tick.intValue + 1
    }
}
