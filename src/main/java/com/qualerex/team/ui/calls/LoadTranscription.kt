package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/** Load the transcription, then follow the local participant's transcription attribute. */
internal suspend fun loadTranscription(
    transcription: CallTranscription,
    room: Room,
    transcribing: MutableState<Boolean>,
) {
    transcription.load()
    // Runs only after load() returns, so the attribute is followed once loading finishes.
    followAttribute(transcription, transcribing, room)
}
