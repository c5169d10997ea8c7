/*
 * Holds the fixed English text for confirming the end of a meeting: a title, a body and two button
 * labels. Each is a composable lambda that emits one Text.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope

internal val endMeetingConfirmText: @Composable () -> Unit = {
    Text("End the meeting for everyone?")
}

internal val endMeetingBodyText: @Composable () -> Unit = {
    Text(
        "Everyone leaves the meeting and it can't be joined again. " +
            "If it's being transcribed, transcription stops and Claude writes a final summary."
    )
}

/**
 * The RowScope receiver matches Material3 button content slots.
 */
internal val endMeetingButtonLabel: @Composable RowScope.() -> Unit = {
    Text("End meeting")
}

internal val cancelMeetingLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
