/*
 * Ends the meeting for all on the server, then leaves the call. The ending flag is held only while
 * this runs, and any failure other than cancellation becomes a shown problem.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.Meeting
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException

/** End the meeting for everyone, then leave. */
internal suspend fun endMeeting(
    model: AppModel,
    meeting: Meeting,
    ending: MutableState<Boolean>,
    problem: MutableState<String?>,
    transcription: CallTranscription,
    onEnd: () -> Unit,
    room: MutableState<Room?>,
) {
    ending.value = true
    problem.value = null
    try {
        model.api.endMeeting(meeting.id)
        leave(transcription, onEnd, room)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation isn't reported as a problem.
        throw e
    } catch (e: Exception) {
        problem.value = model.problem(e)
    } finally {
        ending.value = false
    }
}
