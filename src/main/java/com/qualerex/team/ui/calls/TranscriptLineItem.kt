package com.qualerex.team.ui.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import com.qualerex.team.ui.theme.os

// Item content for the transcript lines: a label with the start time (mine=accent, others=ink2),
// then the line's text.
@androidx.compose.runtime.Composable
internal fun TranscriptLine(line: CallTranscription.Line) {
    Column(Modifier) {
        // The label colour depends only on mine, while the body colour below depends only on
        // local, so the two flags are read independently.
        Text(
            line.label + " · " + CallTranscription.clock(line.startMs),
            style = MaterialTheme.typography.labelMedium,
            color = if (line.mine) os.acc else os.ink2,
        )
        // Local lines use the lighter ink2, all others plain ink.
        Text(
            line.text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (line.local) os.ink2 else os.ink,
        )
    }
}
