/*
 * Shows the team's meetings and lets the user create one, as two composables that share the app
 * model and its API. MeetingsSection lists open meetings with a Join button and a capped number of
 * ended ones. Tapping an ended meeting loads its transcription into state and shows it in a sheet,
 * and a single preparing id keeps two loads from running at once. NewMeetingScreen gathers a
 * title, a start mode, a length and up to nineteen invitees, then calls the API and hands the
 * created meeting back. Failures in either composable become messages through the model rather
 * than crashes.
 */
package com.qualerex.team.ui.calls

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.Meeting
import com.qualerex.team.api.Names
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.StagePill
import com.qualerex.team.ui.rememberLoaded
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Team meetings on Calls: the list of meetings and the screen that creates one.
 */

@Composable
fun MeetingsSection(
    model: AppModel,
    meetings: Loaded<List<Meeting>>,
    onNew: () -> Unit,
    /** Called from the Join button of a meeting that is open. */
    onJoin: (Meeting) -> Unit,
) {
    // The scope lives as long as this composable, so a transcript load still running when the
    // section leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // reading holds the transcription shown in the sheet, and preparing holds the id of the
    // meeting whose transcript is loading, or null when none is.
    val reading = remember { mutableStateOf<CallTranscription?>(null) }
    val preparing = remember { mutableStateOf<String?>(null) }
    // The notice is kept both as a state object and as a delegate, because the load call below
    // receives the state object itself while the rest of this function reads and writes it by
    // name.
    val noticeState = remember { mutableStateOf<String?>(null) }; var notice by noticeState
    val me = model.me?.staffId

    // Turns any failure into the text that model.problem gives and shows it as the notice under
    // the list.
    fun slipped(error: Exception) { notice = model.problem(error) }

    // Cancellation is rethrown so the coroutine really stops, and other errors become a notice.
    // The finally block clears preparing on success, failure and cancellation alike, so the rows
    // are enabled again in each case.
    suspend fun openTranscript(meeting: Meeting) {
        try {
            loadMeetingTranscription(meeting, model, context, me, reading, noticeState, preparing)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            slipped(e)
        } finally {
            preparing.value = null
        }
    }

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Row(Modifier.weight(1f)) { SectionHeader("Team meetings") }
        TextButton(onClick = onNew, modifier = Modifier.padding(bottom = 4.dp)) {
            Text("New", fontWeight = FontWeight.SemiBold)
        }
    }
    // A load problem is shown even when an earlier list is still present, so both can appear
    // together.
    meetings.problem?.let { Problem(it) }
    // With no list yet, the function returns here, and nothing below renders, including the notice
    // and the transcript sheet.
    val loaded = meetings.value ?: return
    // Open meetings first, then no more than five ended ones.
    val shown = loaded.filterNot { it.isEnded } + loaded.filter { it.isEnded }.take(5)
    // For example, 3 open and 8 ended meetings show 3 + 5 = 8 rows, and this branch is taken only
    // when the loaded list is empty.
    if (shown.isEmpty()) {
        EmptyLine("No meetings. Start one with your colleagues, or plan one for later.")
        return
    }
    RowGroup {
        shown.forEachIndexed { index, meeting ->
            if (index > 0) Divide()
            ListRow(
                title = meeting.title,
                subtitle = MeetingText.subtitle(meeting, me),
                leading = Icons.Outlined.Groups,
                faded = meeting.isEnded,
                enabled = preparing.value == null || preparing.value == meeting.id,
                trailing = {
                    when {
                        // The open check comes first. A meeting that is neither open nor ended
                        // gets no trailing control.
                        meeting.isOpen ->
                            Button(onClick = { onJoin(meeting) }) { Text("Join") }
                        meeting.isEnded ->
                            StagePill(if (preparing.value == meeting.id) "Opening…" else "Ended", muted = true)
                    }
                },
                onClick = if (!meeting.isEnded) null else ({
                    // The check stops a second tap from launching another open while one is still
                    // in progress.
                    if (preparing.value == null) {
                        // The old notice is cleared and preparing is set before the launch, so the
                        // next recomposition already disables the other rows.
                        notice = null
                        preparing.value = meeting.id
                        scope.launch { openTranscript(meeting) }
                    }
                }),
            )
        }
    }
    notice?.let { Note(it) }
    reading.value?.let {
        // The transcription is kept in its own value so the close callback ends the same call that
        // is shown, even if reading changes meanwhile.
        val leaving = it
        // Closing the sheet ends the transcription call first and then clears reading, which
        // removes the sheet.
        TranscriptSheet(t = leaving, inCall = false) {
            leaving.callEnded()
            reading.value = null
        }
    }
}

/**
 * Creates a meeting, either starting now or at a chosen day and time, with a title,
 * a length and the people to invite.
 */
@Composable
fun NewMeetingScreen(
    model: AppModel,
    onBack: () -> Unit,
    /** Hands back the meeting and whether it starts now. */
    onCreated: (Meeting, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list of people who can be invited is loaded through the model's API and can be reloaded
    // from the screen.
    val people = rememberLoaded(model) { model.api.meetingPeople() }

    // Title, start mode, length and search survive rotation and process death.
    var title by rememberSaveable { mutableStateOf("") }
    var now by rememberSaveable { mutableStateOf(true) }
    // Day and time start as today and the next quarter hour, for example 10:07 becomes 10:15 and
    // 10:15 becomes 10:30, since 15 minus 0 is 15.
    var day by remember { mutableStateOf(LocalDate.now()) }
    var time by remember { mutableStateOf(nextQuarterHour()) }
    var minutes by rememberSaveable { mutableIntStateOf(60) }
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the ids of the chosen people, in the order they were ticked.
    val chosen = remember { mutableStateListOf<String>() }

    var showDay by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    // busy is true while the create call runs. It drives the button label and blocks a second
    // submit.
    var busy by remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }

    Screen(
        title = "New meeting",
        onBack = onBack,
        loading = people.loading,
        onReload = { people.reload() },
    ) {
        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(120) },
            label = { Text("Title") },
            placeholder = { Text("What it's about") },
            singleLine = true,
            modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
        )

        SectionHeader("When")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(selected = now, onClick = { now = true }, label = { Text("Start now") })
            FilterChip(selected = !now, onClick = { now = false }, label = { Text("Later") })
        }
        // The day and time rows appear only for a meeting planned for later, though their values
        // are kept while Start now is selected.
        if (!now) {
            RowGroup {
                ListRow(
                    "Day",
                    day.format(DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)),
                    onClick = { showDay = true },
                )
                Divide()
                ListRow(
                    "Time",
                    time.format(DateTimeFormatter.ofLocalizedTime(java.time.format.FormatStyle.SHORT)),
                    onClick = { showTime = true },
                )
            }
        }

        Text(
            "Length",
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 4.dp),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The default of 60 minutes matches one of these chips, so one chip is selected from
            // the start.
            for (option in listOf(15, 30, 45, 60, 90, 120)) {
                FilterChip(
                    selected = minutes == option,
                    onClick = { minutes = option },
                    label = { Text(MeetingText.length(option)) },
                )
            }
        }

        // The header shows the count, for example "Who · 3" after three people are ticked.
        SectionHeader(if (chosen.isEmpty()) "Who" else "Who · ${chosen.size}")
        people.problem?.let { Problem(it) }
        val loadedPeople = people.value
        when {
            // The spinner shows only while there is neither a list nor a problem, so a failed load
            // shows just the problem.
            loadedPeople == null -> if (people.problem == null) Loading()
            loadedPeople.isEmpty() -> EmptyLine("There's no one to invite yet.")
            else -> {
                // The search field appears only when more than eight people are listed.
                if (loadedPeople.size > 8) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = { Text("Search") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    )
                }
                val filter = query.trim().lowercase()
                // Chosen people always stay in the filtered list, so a person ticked earlier can
                // still be unticked while a search for other names is active.
                val matches = if (filter.isEmpty()) loadedPeople
                    else loadedPeople.filter { it.name.lowercase().contains(filter) || it.id in chosen }
                when {
                    matches.isEmpty() -> EmptyLine("No one matches “$query”.")
                    else -> RowGroup {
                        matches.forEachIndexed { index, person ->
                            if (index > 0) Divide()
                            val selected = person.id in chosen
                            // Nineteen invitees plus the creator make twenty. At that count
                            // unticked rows are disabled, and ticked rows stay enabled so people
                            // can be removed.
                            val full = !selected && chosen.size >= 19
                            // The subtitle joins the role, with its first letter capitalised, and
                            // the office name when a firm id is present, for example "Manager · "
                            // followed by the office.
                            ListRow(
                                title = person.name,
                                subtitle = listOfNotNull(
                                    person.role.replaceFirstChar { it.uppercase() },
                                    person.firmId?.let { Names.office(it) },
                                ).joinToString(" · "),
                                faded = false,
                                enabled = !full,
                                trailing = {
                                    Checkbox(checked = selected, onCheckedChange = null, enabled = !full)
                                },
                                onClick = {
                                    if (selected) chosen.remove(person.id)
                                    else if (!full) chosen.add(person.id)
                                },
                            )
                        }
                    }
                }
                if (chosen.size >= 19) {
                    // At twenty, further taps do nothing; say so rather than leave
                    // disabled rows looking broken.
                    Note("A meeting can have up to 20 people, you included.")
                }
            }
        }

        problem.value?.let { Problem(it) }
        Primary(
            if (busy) {
                if (now) "Starting…" else "Inviting…"
            } else if (now) {
                "Start meeting"
            } else {
                "Invite"
            },
            enabled = !busy && title.isNotBlank() && chosen.isNotEmpty(),
            modifier = Modifier.padding(top = 24.dp),
        ) {
                            // This check catches a tap that lands before recomposition has
                            // disabled the button.
                            if (busy) return@Primary
                            scope.launch {
                                busy = true
                                problem.value = null
                                try {
                                    // A meeting that starts now sends a null start. Otherwise the
                                    // chosen day and time become a string that Instant.parse must
                                    // accept. If it cannot, the exception is caught below and
                                    // shown as a problem.
                                    val startsAt = if (now) null
                                        else MeetingText.startsAt(day, time)
                                    // A time in the past is caught here with a plain message.
                                    if (startsAt != null && Instant.parse(startsAt).isBefore(
                                            Instant.now()
                                    )) {
                                        // A start in the past sets only this message and makes no
                                        // API call.
                                        problem.value = "That time has passed. Pick a later one."
                                    } else {
                                        // The title is trimmed and the chosen ids are copied into
                                        // a plain list before the call.
                                        val created = model.api.createMeeting(
                                            title.trim(),
                                            chosen.toList(),
                                            startsAt,
                                            minutes,
                                        )
                                        // The caller receives the new meeting and whether it
                                        // starts now.
                                        onCreated(created, now)
                                    }
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so that leaving the screen stops
                                    // the create call without showing an error.
                                    throw e
                                } catch (e: Exception) {
                                    problem.value = model.problem(e)
                                } finally {
                                    // busy is cleared however the attempt ends, so the button
                                    // becomes usable again after a failure.
                                    busy = false
                                }
                            }
        }

        Note(
            "Everyone you invite gets a notification. Meetings are encrypted end to end, " +
                "and only the people in a meeting can join it or read its transcript."
        )
    }

    if (showDay) {
        // Only today and later days can be picked.
        // The picker reports each day as midnight UTC in epoch millis, so today's local date is
        // turned into the same form. Any day before today then compares lower and is disabled.
        val todayMorning = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // The current day is converted to midnight UTC in the same way, so the picker opens on the
        // day already chosen.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = day.atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                // The picker asks about each day as midnight UTC in milliseconds, so this
                // comparison lets through exactly today and later days.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= todayMorning
            },
        )
        DatePickerDialog(
            onDismissRequest = { showDay = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Reading the millis back in UTC returns the calendar day that was tapped,
                        // whatever the device's time zone. A local zone west of UTC would turn
                        // midnight UTC into the previous day.
                        day = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    showDay = false
                }) { Text("Choose") }
            },
            dismissButton = {
                TextButton(onClick = { showDay = false }) { Text("Cancel") }
            },
        ) { DatePicker(state) }
    }
    // The picker opens on the time already chosen.
    if (showTime) {
        // The picker follows the device's 24-hour preference.
        val state = rememberTimePickerState(
            initialHour = time.hour,
            initialMinute = time.minute,
            is24Hour = DateFormat.is24HourFormat(context),
        )
        // A time picker has no dialog of its own here, so it sits inside an alert dialog that has
        // the same confirm and cancel buttons as the day picker.
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    time = LocalTime.of(state.hour, state.minute)
                    showTime = false
                }) { Text("Choose") }
            },
            dismissButton = {
                TextButton(onClick = { showTime = false }) { Text("Cancel") }
            },
            text = { TimePicker(state) },
        )
    }
}

/** The next quarter hour after now, the default time for a meeting planned for later. */
private fun nextQuarterHour(): LocalTime =
    LocalTime.now()
        .withSecond(0)
        .withNano(0)
        .let { now -> now.plusMinutes((15 - now.minute % 15).toLong()) }
