/*
 * Shows a modal bottom sheet built on a CallTranscription object: it reads that object's flags,
 * text and summary, and calls its start, stop, resume, ask and cancelAsk methods. TranscriptSheet
 * stacks four sections in one scrolling column: controls, live lines, summary, and the ask panel,
 * which appears only when meta is set. Starting is gated on the screen by a consent checkbox whose
 * state lives in Controls, not in the transcription. Heading and Bullets are shared helpers used
 * by the sections.
 */
package com.qualerex.team.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Secondary
import com.qualerex.team.ui.theme.os

/**
 * The live-call transcript, summary and ask panel.
 *
 * @param t the live-call transcription.
 * @param inCall show the start/stop controls.
 * @param onDismiss called when the sheet is dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptSheet(
    t: CallTranscription,
    inCall: Boolean,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to false, the sheet can rest half open as well as fully
    // expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
    ) {
        // The whole body scrolls here, so the LazyColumn in TranscriptLines needs its height cap;
        // a lazy list given unbounded height inside a vertical scroll fails at layout.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                if (t.active) "Transcribing" else "Transcript",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )

            Controls(t, inCall)
            TranscriptLines(t)
            SummaryPart(t)
            // Without meta there is nothing to ask about, so the ask panel is left out entirely.
            if (t.meta != null) {
                AskPart(t)
            }
        }
    }
}

@Composable
private fun Controls(transcription: CallTranscription, inCall: Boolean) {
    // Both flags are remembered in this composable only, so leaving composition closes the consent
    // card and clears the tick.
    var confirming by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }

    // Busy, problem and note lines show whether or not this phone is in the call; only the
    // controls below are hidden when it is not.
    transcription.busy?.let { busy ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(busy, color = os.ink2)
        }
    }
    transcription.problem?.let {
        Text("⚠ $it", style = MaterialTheme.typography.bodyMedium, color = os.ink2)
    }
    transcription.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = os.ink2) }
    // Leaving early here means a viewer outside the call sees status and transcript but can never
    // start, stop or resume.
    if (!inCall) return

    transcription.unavailable?.let { why ->
        OsCard { Text(why, style = MaterialTheme.typography.bodyMedium) }
    }

    // Neither active nor listening shows the start flow; if either flag is set, the else branch
    // offers stop instead.
    if (!transcription.active && !transcription.listening) {
        if (confirming) {
            OsCard {
                // Explain what is kept before asking for consent
                Text(
                    if (transcription.meeting)
                        "Each person's phone transcribes their own voice on the device, " +
                            "and Claude keeps a summary of the meeting. The audio never leaves " +
                            "the phones; only the text is saved, for 90 days. Only the people " +
                            "in the meeting can see it, and everyone sees “Transcription on” " +
                            "while it runs."
                    else
                        "This phone transcribes you and your client as you talk, and Claude " +
                            "keeps a summary for you. The audio never leaves the phone; only " +
                            "the text is saved, for 90 days. Your client sees “Transcription " +
                            "on” while it runs.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = os.ink2,
                )
                Text(
                    if (transcription.meeting) "Language of the meeting" else "Language of the call",
                    style = MaterialTheme.typography.labelMedium,
                )
                // Each chip writes its code straight into transcription.language, so the choice is
                // made before start() runs and selection matches on code equality.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CallTranscription.LANGUAGES.forEach { (code, label) ->
                        FilterChip(
                            selected = transcription.language == code,
                            onClick = { transcription.language = code },
                            label = { Text(label) },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                    Text(
                        if (transcription.meeting)
                            "Everyone in the meeting has agreed to it being transcribed and summarised."
                        else
                            "I've asked the client and they agreed to this call being transcribed and summarised.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Secondary("Cancel", modifier = Modifier.weight(1f)) { confirming = false }
                    // Start stays disabled until the consent box is ticked; pressing it closes the
                    // card before start() is called.
                    Primary(
                        "Start", enabled = agreed, modifier = Modifier.weight(1f),
                    ) {
                        confirming = false
                        transcription.start()
                    }
                }
            }
        } else {
            // Opening the card sets agreed back to false, so consent must be ticked again every
            // time; the button is disabled while transcription is unavailable or busy.
            Primary(
                if (transcription.meeting) "Transcribe this meeting" else "Transcribe this call",
                enabled = transcription.unavailable == null && transcription.busy == null,
            ) { agreed = false; confirming = true }
        }
    } else {
        // Resume is offered only when a transcription runs without this phone listening and
        // nothing is pending or blocking it.
        if (transcription.active && !transcription.listening && transcription.unavailable == null &&
            transcription.busy == null
        ) {
            // Transcribing but not listening: offer to resume
            Secondary("Listen on this phone") { transcription.resume() }
        }
        // Stop shows whenever the session is active or listening, but is disabled while a busy
        // message is set.
        Secondary("Stop transcribing", enabled = transcription.busy == null) { transcription.stop() }
    }
}

@Composable
private fun TranscriptLines(transcription: CallTranscription) {
    Heading("Live transcript")
    // The empty state is chosen only when there are no final lines and no blank-free interim text;
    // for example, meeting true and active false gives the meeting message that nothing has been
    // transcribed.
    if (transcription.lines.isEmpty() && transcription.interim.isBlank()) {
        Text(
            when {
                transcription.meeting && transcription.active -> "Listening… what everyone says appears here."
                transcription.meeting -> "Nothing has been transcribed in this meeting."
                transcription.active -> "Listening… what you and your client say appears here."
                else -> "Nothing has been transcribed on this call."
            },
            style = MaterialTheme.typography.bodyMedium,
            color = os.ink2,
        )
        return
    }
    // Follow the newest line as it arrives
    val listState = rememberLazyListState()
    // The target index counts final lines plus one for a non-blank interim row, minus one: five
    // lines with interim text scroll to index 5, the interim row; without it, to index 4.
    LaunchedEffect(transcription.lines.size, transcription.interim) {
        // The early return above guarantees at least one row, so maxOf only keeps the index at
        // zero in the single-row case.
        listState.scrollToItem(maxOf(0, transcription.lines.size + (if (transcription.interim.isNotBlank()) 1 else 0) - 1))
    }
    LazyColumn(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows are keyed by line id, so ids must be unique within lines and must not equal the
        // "interim" key, or the lazy list rejects the duplicate key.
        items(transcription.lines, key = { it.id }) { line ->
            TranscriptLine(line)
        }
        // Interim text is the not-yet-final speech; it is drawn last, in italics and a lighter
        // ink, so it reads as provisional.
        if (transcription.interim.isNotBlank()) {
            item(key = "interim") {
                Text(
                    transcription.interim,
                    style = MaterialTheme.typography.bodyMedium,
                    fontStyle = FontStyle.Italic,
                    color = os.ink3,
                )
            }
        }
    }
}

@Composable
private fun SummaryPart(transcription: CallTranscription) {
    Heading("Summary")
    transcription.summaryNote?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = os.ink2)
    }
    // A null summary and a summary with no sections both become an empty list, giving one path for
    // the placeholder below.
    val summary = transcription.summary?.sections.orEmpty()
    // While active, the placeholder tells the user a summary is coming; once inactive it only says
    // there is none yet.
    if (summary.isEmpty()) {
        Text(
            // Never promise a summary on a call that is not being transcribed
            if (transcription.active) {
                "Claude writes the summary as the ${if (transcription.meeting) "meeting" else "call"} goes on, " +
                    "every minute or two of conversation."
            } else {
                "No summary yet."
            },
            style = MaterialTheme.typography.bodyMedium,
            color = os.ink2,
        )
    }
    summary.forEach { section ->
        OsCard {
            Row {
                Text(
                    section.title,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // The time range comes from the section's fromMs and toMs values, each formatted
                // by CallTranscription.clock.
                Text(
                    "${CallTranscription.clock(section.fromMs)}–${CallTranscription.clock(section.toMs)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = os.ink2,
                )
            }
            // Points are always listed; the Actions and Open questions groups appear only when
            // they have entries, so empty labels never show.
            Bullets(section.points)
            if (section.actions.isNotEmpty()) {
                Text("Actions", style = MaterialTheme.typography.labelMedium, color = os.ink2)
                Bullets(section.actions)
            }
            if (section.openQuestions.isNotEmpty()) {
                Text("Open questions", style = MaterialTheme.typography.labelMedium, color = os.ink2)
                Bullets(section.openQuestions)
            }
        }
    }
}

@Composable
private fun AskPart(transcription: CallTranscription) {
    Heading(if (transcription.meeting) "Ask about this meeting" else "Ask about this call")
    var input by remember { mutableStateOf("") }
    // The text is copied into a local and the field cleared before ask runs, so the field is empty
    // while the question is being handled.
    fun send() {
        val text = input
        input = ""
        transcription.ask(text)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.weight(1f),
            placeholder = {
                Text(
                    if (transcription.meeting) "What did we agree to do next?" else "What did they say about their pension?",
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { send() }),
        )
        // While an answer is pending, the send button becomes a cancel button, so only one
        // question can be in flight from this panel.
        if (transcription.asking) {
            TextButton(onClick = { transcription.cancelAsk() }) { Text("×") }
        } else {
            TextButton(onClick = { send() }, enabled = input.isNotBlank()) { Text("↗") }
        }
    }
    // The answer box appears once a question is set; a spinner stands in for the answer only while
    // asking and before any answer text exists.
    if (transcription.question.isNotEmpty()) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(os.surf2)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(transcription.question, style = MaterialTheme.typography.bodySmall, color = os.ink2)
            if (transcription.answer.isEmpty() && transcription.asking) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                // SelectionContainer lets the user select and copy the answer text.
                SelectionContainer {
                    Text(transcription.answer, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    // An ask error shows below the box rather than replacing it, so the last question stays
    // visible.
    transcription.askProblem?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = os.ink2)
    }
}

@Composable
private fun Bullets(items: List<String>) {
    // Each item gets its own bullet row; an empty list draws an empty column.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        items.forEach { item ->
            Row {
                Text("•  ", color = os.ink3)
                Text(item, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    // Labels are upper-cased for display and marked as headings, so screen readers can jump
    // between sections.
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        color = os.ink2,
        modifier = Modifier
            .padding(top = 6.dp)
            .semantics { heading() },
    )
}
