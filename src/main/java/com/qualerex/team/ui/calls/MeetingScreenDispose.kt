/*
 * On disposal, ends the transcription, disconnects and then releases any room held, and clears the
 * shared active-call flag.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

private class MeetingScreenDispose(
    private val transcription: CallTranscription,
    private val room: MutableState<Room?>,
) : DisposableEffectResult {
    override fun dispose() {
        transcription.callEnded()
        room.value?.disconnect()
        room.value?.release()
        CallState.active = false
    }
}
