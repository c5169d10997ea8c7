/*
 * Loads a meeting's transcription and hands it over for reading only if its metadata arrived.
 * Otherwise a note says why, and the transcription is ended.
 */
package com.qualerex.team.ui.calls

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.CallSubject
import com.qualerex.team.api.Meeting

internal suspend fun loadMeetingTranscription(
    m: Meeting,
    model: AppModel,
    context: Context,
    me: String?,
    reading: MutableState<CallTranscription?>,
    note: MutableState<String?>,
    opening: MutableState<String?>,
) {
    val t = CallTranscription(
        CallSubject.TeamMeeting(m.id),
        model.api,
        context.applicationContext,
        me,
    ) { model.problem(it) }
    try {
        t.load()
        // Readable only when its metadata loaded
        if (t.meta != null) reading.value = t
        else {
            note.value = t.problem ?: "“${m.title}” wasn't transcribed."
            // Ended here because it is never handed over for reading.
            t.callEnded()
        }
    } finally {
        // Runs in finally, so the opening marker clears even when load throws.
        opening.value = null
    }
}
