package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/** Apply [micOn] to the LiveKit microphone and observe the local audio track for transcription. */
internal suspend fun syncMicrophone(
    transcription: CallTranscription,
    roomState: MutableState<Room?>,
    micOn: MutableState<Boolean>,
) {
    // With no room the mic call is skipped, but attach still runs with micTrack(null).
    roomState.value?.localParticipant?.setMicrophoneEnabled(micOn.value)
    transcription.attach(micTrack(roomState.value), null)
}
