/*
 * Applies the camera toggle to the local participant and then reads the camera publication's track
 * into local. When the camera is turned on it first waits 500 ms. With no room, local becomes
 * null.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.delay

suspend fun enableCameraAndUpdateLocal(
    roomState: MutableState<Room?>,
    cameraOn: MutableState<Boolean>,
    local: MutableState<VideoTrack?>,
) {
    roomState.value?.localParticipant?.setCameraEnabled(cameraOn.value)
    if (cameraOn.value) delay(500)
    local.value =
        roomState.value?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
            ?.track as? VideoTrack
}
