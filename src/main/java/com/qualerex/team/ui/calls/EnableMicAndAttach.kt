/*
 * Applies the microphone toggle to the local participant and then re-attaches transcription with
 * the current mic track and the remote client audio.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

suspend fun enableMicAndAttach(
    transcription: CallTranscription,
    roomState: MutableState<Room?>,
    micOn: MutableState<Boolean>,
    clientAudio: MutableState<RemoteAudioTrack?>,
) {
    roomState.value?.localParticipant?.setMicrophoneEnabled(micOn.value)
    transcription.attach(roomState.value.micTrack(), clientAudio.value)
}
