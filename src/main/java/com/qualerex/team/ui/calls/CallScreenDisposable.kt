package com.qualerex.team.ui.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal class CallScreenDisposable(
    private val transcription: CallTranscription,
    private val roomDelegate: MutableState<Room?>,
) : DisposableEffectResult {
    override fun dispose() {
        transcription.callEnded()
        // Disconnects before releasing; if no room is set, both calls are skipped.
        roomDelegate.value?.disconnect()
        roomDelegate.value?.release()
        CallState.active = false
    }
}
