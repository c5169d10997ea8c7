/*
 * Tears down a call when Compose disposes the effect: it ends the transcription, disconnects and
 * then releases the room, and finally clears the shared active flag.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal class CallScreenDisposable(
    private val transcription: CallTranscription,
    private val room: MutableState<Room?>,
) : DisposableEffectResult {
    override fun dispose() {
        transcription.callEnded()
        // If the room is null, both room calls are skipped.
        room.value?.disconnect()
        room.value?.release()
        CallState.active = false
    }
}
