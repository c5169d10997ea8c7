package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay

/** Apply [cameraOn] to the LiveKit camera and re-resolve the local video track. */
internal suspend fun syncCamera(
    roomState: MutableState<Room?>,
    cameraOn: MutableState<Boolean>,
    local: MutableState<VideoTrack?>,
) {
    roomState.value?.localParticipant?.setCameraEnabled(cameraOn.value)
    // Waits only when enabling; turning the camera off reads the publication right away.
    if (cameraOn.value) delay(500) // let the track publish before asking for it
    // Null when the room, publication or track is absent, or the track isn't a VideoTrack.
    local.value = roomState.value?.localParticipant
        ?.getTrackPublication(Track.Source.CAMERA)
        ?.track as? VideoTrack
}
