/*
 * Runs one team meeting as a full-screen LiveKit video call. It gets camera and microphone
 * permission, fetches a meeting pass, builds a room with a shared end-to-end key, connects,
 * publishes mic and camera, and hands the mic track to CallTranscription. A child coroutine
 * collects room events into shared MutableState holders, and bumps `tick` so the sorted remote
 * roster is re-read and laid out by Grid as Tiles plus an optional MoreTile. Leaving goes through
 * leave, which also nulls the room so the dispose handler skips releasing it again.
 * CallState.active is set once the room exists and cleared on failure, leave or dispose.
 */
package com.qualerex.team.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.qualerex.team.AppModel
import com.qualerex.team.api.CallSubject
import com.qualerex.team.api.Meeting
import io.livekit.android.LiveKit
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The most remote people shown as tiles at once; a larger meeting folds the rest behind "+N more". */
private const val TILES = 6

/**
 * A team meeting in full-screen video. Camera and microphone come on by default, and the
 * end-to-end encryption key comes from the meeting pass.
 */
@Composable
fun MeetingScreen(model: AppModel, meeting: Meeting, onEnd: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts as the meeting passed in and is replaced by the pass's meeting when the server sends
    // one, so the title and member list can refresh after connect.
    var current by remember { mutableStateOf(meeting) }
    // Holds progress text, the permission message or an error; the wait message further down
    // relies on this being exactly "In the meeting".
    val phaseState = remember { mutableStateOf("Connecting…") }; var phase by phaseState
    var micOn by remember { mutableStateOf(true) }
    var cameraOn by remember { mutableStateOf(true) }
    var localVideo by remember { mutableStateOf<VideoTrack?>(null) }
    // Kept as a MutableState, not only a delegate, so leave and endMeeting can clear it from
    // outside this composable.
    val roomState = remember { mutableStateOf<Room?>(null) }; var room by roomState
    val reconnectingState = remember { mutableStateOf(false) }; var reconnecting by reconnectingState
    val overState = remember { mutableStateOf(false) }; var over by overState
    // The remote list below is recomputed only when this counter or the room changes, so event
    // handling and the connect step bump it to refresh the roster.
    val tickState = remember { mutableIntStateOf(0) }; var tick by tickState

    /** Per-participant end-to-end encryption state. */
    val e2ee = remember { mutableStateMapOf<String, Boolean>() }
    /** Whether the room's transcription attribute is on. */
    val transcribing = remember { mutableStateOf(meeting.transcription) }; var transcriptionOn by transcribing
    // Created once per screen for this meeting's id; the staff id is null when no user is loaded,
    // and any problem it reports goes to model.problem.
    val transcription = remember {
        CallTranscription(
            CallSubject.TeamMeeting(meeting.id),
            model.api,
            context.applicationContext,
            model.me?.staffId,
        ) { model.problem(it) }
    }
    var subtitlesOpen by remember { mutableStateOf(false) }
    var endDialog by remember { mutableStateOf(false) }
    val endingState = remember { mutableStateOf(false) }; var ending by endingState
    /** Shown under the title after trying to end the meeting for everyone. */
    val endProblemState = remember { mutableStateOf<String?>(null) }; var endProblem by endProblemState

    // Read once at first composition; both camera and microphone must already be granted for the
    // connect effect to start straight away.
    var granted by remember {
        mutableStateOf(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED },
        )
    }
    // The result counts as granted only when every entry in the returned map is true; a refusal
    // leaves `granted` false and shows the Settings message instead of connecting.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        granted = results.values.all { it }
        if (!granted) phase = "Qualerex Team needs the camera and microphone for meetings. Allow them in Settings."
    }

    // Back behaves like the red leave button: the meeting carries on for everyone else.
    BackHandler { leave(transcription, onEnd, roomState) }

    // Asks at most once per screen; when the answer flips `granted` to true, the effect keyed on
    // it restarts and connects.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }

    // Keyed on `granted`, so it does nothing until permission is held and is cancelled if the
    // screen leaves composition mid-setup.
    LaunchedEffect(granted) {
        if (!granted) return@LaunchedEffect
        try {
            // The pass supplies the server url, the access token, the shared encryption key and
            // possibly an updated meeting.
            val pass = model.api.meetingPass(meeting.id)
            pass.meeting?.let { current = it }

            LiveKit.create(context.applicationContext).release()
            // The encryption key comes from the meeting pass.
            val keyProvider = BaseKeyProvider(enableSharedKey = true)
            // Shared-key mode uses this one key for every participant, and it is set before the
            // room is built with these options.
            keyProvider.setSharedKey(pass.e2eeKey)
            val newRoom = LiveKit.create(context.applicationContext, options = callRoomOptions(keyProvider))
            // Stored before connecting so leave and the dispose handler can release the room even
            // if connect is still running or fails.
            room = newRoom
            CallState.active = true

            // Started before connect so early room events are seen; as a child of this effect it
            // is cancelled with it.
            launch {
                collectRoomEvents(newRoom, transcription, e2ee, transcribing, reconnectingState, overState, phaseState, tickState)
            }

            // Mic and camera are enabled only after connect, and the mic publication exists only
            // after that, so micTrack is read after both.
            newRoom.connect(pass.url, pass.token)
            newRoom.localParticipant.setMicrophoneEnabled(true)
            newRoom.localParticipant.setCameraEnabled(true)
            transcription.attach(micTrack(newRoom), null)
            // Loaded in its own child coroutine so it does not hold up the self-view polling
            // below.
            launch { loadTranscription(transcription, newRoom, transcribing) }

            // The local camera track appears a moment after enabling; grab it for the self-view.
            repeat(20) {
                // return@repeat only skips the current pass; after the track is found the
                // remaining passes finish at once without waiting.
                if (localVideo != null) return@repeat
                localVideo = newRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                // Up to 20 tries 250 ms apart, about 5 seconds; if no track appears the self-view
                // stays hidden but setup still completes.
                if (localVideo == null) delay(250)
            }
            // This exact text is matched in the waiting view; the tick bump re-reads anyone
            // already in the room.
            phase = "In the meeting"
            tick++
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // Exceptions get the message model.problem returns; other Throwables get the fallback
            // text. The room stays in roomState for the dispose handler to release.
            phase = (error as? Exception)?.let { model.problem(it) } ?: "The meeting could not start."
            CallState.active = false
        }
    }

    // On leaving composition: transcription stops, the room is released and the call flag cleared;
    // after leave the room is already null, so the release is skipped.
    DisposableEffect(Unit) {
        onDispose {
            transcription.callEnded()
            room?.release()
            CallState.active = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0C0D0E))) {
        val activeRoom = room
        // Re-read on every roster change; `tick` forces the recomposition.
        val presentTick = tick
        // Sorted case-insensitively by name, falling back to identity and then to an empty string,
        // so the tile order stays stable between roster bumps.
        val remotes = remember(presentTick, activeRoom) {
            activeRoom?.remoteParticipants?.values?.sortedBy { (it.name ?: it.identity?.value ?: "").lowercase() }.orEmpty()
        }

        // The top and bottom padding leave space for the title bar and the control row drawn over
        // the same Box.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(start = 8.dp, top = 92.dp, end = 8.dp, bottom = 104.dp)) {
            // The placeholder covers three cases: no room yet, nobody else present, or the meeting
            // reported over.
            if (activeRoom == null || remotes.isEmpty() || over) {
                // Waiting to connect, no one else is here yet, or the meeting is over.
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(current.title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    val presence = when {
                        // This compares against the exact text the connect effect sets, so the wait message
                        // appears only once setup has finished. Errors, "Connecting…" and the
                        // permission message show as they are. Rewording either string breaks the
                        // match.
                        activeRoom != null && !over && phase == "In the meeting" ->
                            "Waiting for ${invitedNames(current, model.me?.staffId)} to join…"
                        else -> phase
                    }
                    Text(presence, color = Color(0xFFA9AFB3))
                }
            } else {
                // The tick is passed on so tiles recompose on every roster bump, picking up mute,
                // camera and speaking changes.
                Grid(activeRoom, remotes, presentTick)
            }
        }

        // Drawn after the grid in the same Box, so it overlays the tiles at the centre.
        if (reconnecting) {
            Text(
                "Reconnecting…",
                modifier = Modifier.align(Alignment.Center).clip(RoundedCornerShape(20.dp)).background(Color(0xCC2A2D30)).padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The self-view shows only while connected, with the camera toggle on and the meeting not
        // over.
        localVideo?.let { track ->
            if (activeRoom != null && cameraOn && !over) {
                Box(modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(end = 16.dp, bottom = 112.dp).size(96.dp, 136.dp).clip(RoundedCornerShape(16.dp))) {
                    // Keyed on the track so a new camera track gets a fresh VideoView rather than
                    // reusing the old one.
                    key(track) {
                        VideoView(activeRoom, track, Modifier.fillMaxSize())
                    }
                }
            }
        }

        // Top bar: the title, encryption and transcription state.
        Row(
            modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().safeDrawingPadding().padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(current.title, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)

                // Secured only when at least one participant state is known and all are true; an
                // empty map or a map such as {a: true, b: false} reads "Securing…".
                val everyoneSecured = activeRoom != null && e2ee.isNotEmpty() && e2ee.values.all { it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Lock, contentDescription = null, tint = if (everyoneSecured) Color(0xFF8FE3BF) else Color(0xFFA9AFB3), modifier = Modifier.size(16.dp))
                    Text(
                        if (everyoneSecured) " End to end encrypted" else " Securing…",
                        color = if (everyoneSecured) Color(0xFF8FE3BF) else Color(0xFFA9AFB3),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Shown when either the room's attribute or the local transcription reports it on,
                // and hidden once the meeting is over.
                if ((transcriptionOn || transcription.active) && !over) {
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xCC2A2D30)).padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.GraphicEq, contentDescription = null, tint = Color(0xFF8FE3BF), modifier = Modifier.size(14.dp))
                        Text(" Transcription on", color = Color.White, style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Filled in by endMeeting when ending for everyone does not succeed.
                endProblem?.let { Text(it, color = Color(0xFFF2B8B5), style = MaterialTheme.typography.labelMedium) }
            }

            // The owner can end the meeting for everyone.
            if (current.mine && !over) {
                // Disabled while endMeeting runs, so a second end request cannot start.
                TextButton(onClick = { endDialog = true }, enabled = !ending) {
                    Text(if (ending) "Ending…" else "End for everyone", color = Color(0xFFF2B8B5))
                }
            }
        }

        // Controls: mute, camera, transcript and leave.
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            CallButton(
                if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                if (micOn) "Mute" else "Unmute",
                Color(0xFF2A2D30),
            ) {
                // The icon flips at once; the room call and the transcription re-attach follow
                // asynchronously, and with no room the toggle only changes the icon.
                micOn = !micOn
                scope.launch {
                    room?.localParticipant?.setMicrophoneEnabled(micOn)
                    // Re-attached after the change so transcription follows whatever mic track the
                    // publication now holds, or none.
                    transcription.attach(micTrack(room), null)
                }
            }
            CallButton(
                if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                if (cameraOn) "Turn camera off" else "Turn camera on",
                Color(0xFF2A2D30),
            ) {
                // Like the mic toggle, the icon flips first and the publication is changed
                // afterwards, or not at all without a room.
                cameraOn = !cameraOn
                scope.launch {
                    room?.localParticipant?.setCameraEnabled(cameraOn)
                    // Re-read; the track may have changed with the publication.
                    localVideo = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                }
            }
            // The transcript button is left out whenever the transcription reports itself hidden.
            if (!transcription.hidden) {
                CallButton(Icons.Filled.Subtitles, "Transcript and summary", Color(0xFF2A2D30)) { subtitlesOpen = true }
            }
            CallButton(Icons.Filled.CallEnd, "Leave the meeting", Color(0xFFB3261E)) { leave(transcription, onEnd, roomState) }
        }
    }

    if (subtitlesOpen) {
        // The second argument tells the sheet whether the call is still live.
        TranscriptSheet(
            transcription,
            room != null && !over,
            { subtitlesOpen = false },
        )
    }

    // Confirming launches endMeeting with the ending and problem states so it can show progress
    // and failure; it gets the meeting passed in, not the refreshed copy.
    if (endDialog) {
        AlertDialog(
            onDismissRequest = { endDialog = false },
            title = { Text("End for everyone?") },
            text = { Text("The meeting ends for everyone in it, not just for you.") },
            confirmButton = {
                TextButton(onClick = {
                    endDialog = false
                    scope.launch { endMeeting(model, meeting, endingState, endProblemState, transcription, onEnd, roomState) }
                }) { Text("End for everyone", color = Color(0xFFB3261E)) }
            },
            dismissButton = { TextButton({ endDialog = false }) { Text("Keep going") } },
        )
    }
}

/** Leave the room without ending it — the meeting continues for everyone else. */
internal fun leave(transcription: CallTranscription, onEnd: () -> Unit, roomState: MutableState<Room?>) {
    // A delegate over the shared holder, so the assignment below clears the screen's room too.
    var room by roomState
    // Transcription ends first, then the room is disconnected and released, and only then is the
    // caller told to close the screen.
    transcription.callEnded()
    room?.disconnect()
    room?.release()
    // Clearing it makes the dispose handler and later button presses see no room and skip their
    // calls.
    room = null
    CallState.active = false
    onEnd()
}

/** The microphone track our participant publishes, if it has one yet. */
internal val micTrack: Room?.() -> LocalAudioTrack? = {
    this?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
}

/** Follows the local participant's "transcription" attribute. */
internal fun followAttribute(transcription: CallTranscription, transcribing: MutableState<Boolean>, room: Room) {
    // Only the exact value "on" counts; a missing attribute or any other value means off.
    val on = room.localParticipant.attributes["transcription"] == "on"
    transcribing.value = on
    // Both the screen's badge state and the transcription object are updated from the same
    // reading.
    transcription.transcriptionAttribute(on)
}

/**
 * One or two colleagues are stacked; three or more take a two-column grid. A larger meeting shows
 * the first five and folds the rest behind a "+N more" tile.
 */
@Composable
private fun Grid(room: Room, participants: List<RemoteParticipant>, tick: Int) {
    // Up to six remotes all get tiles; with seven or more the first five show and the sixth slot
    // folds the rest, e.g. 9 remotes → 5 tiles plus "+4 more".
    val visible = if (participants.size > TILES) participants.take(TILES - 1) else participants
    val hidden = participants.size - visible.size
    // A null entry marks the "+N more" slot so it flows through the same row layout as real tiles.
    val shown: List<RemoteParticipant?> = visible + if (hidden > 0) listOf(null) else emptyList()
    // One or two tiles stack in one column; three to six use two, e.g. three tiles make rows [a,
    // b] and [c].
    val columns = if (shown.size <= 2) 1 else 2

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        shown.chunked(columns).forEach { row ->
            Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { participant ->
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        if (participant != null) Tile(room, participant, tick) else MoreTile(hidden)
                    }
                }
                // Pads a short last row so a lone tile keeps half the width instead of stretching
                // across.
                if (row.size < columns) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** One colleague: their video, or their initials when the camera is off. */
@Composable
private fun Tile(room: Room, participant: RemoteParticipant, tick: Int) {
    // A missing or blank name falls back to "A colleague" for the label, the initials and the
    // accessibility text.
    val name = participant.name?.takeIf { it.isNotBlank() } ?: "A colleague"
    val publication = participant.getTrackPublication(Track.Source.CAMERA)
    val video = publication?.track as? VideoTrack
    // Video shows only when a camera track exists and its publication is explicitly unmuted;
    // otherwise the initials are drawn.
    val cameraOn = video != null && publication?.muted == false
    val microphoneOff = !participant.isMicrophoneEnabled()

    Box(
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1C1E20))
            .then(if (participant.isSpeaking) Modifier.border(2.dp, Color(0xFF8FE3BF), RoundedCornerShape(16.dp)) else Modifier)
            .semantics(mergeDescendants = true) { contentDescription = if (microphoneOff) "$name, microphone off" else name },
    ) {
        if (video != null && cameraOn) {
            // Keyed on the track so a replaced camera track gets its own VideoView.
            key(video) {
                VideoView(room, video, Modifier.fillMaxSize())
            }
        } else {
            Text(initials(name), modifier = Modifier.align(Alignment.Center), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        }
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xB30C0D0E)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (microphoneOff) {
                Icon(Icons.Filled.MicOff, contentDescription = null, tint = Color(0xFFF2B8B5), modifier = Modifier.size(14.dp).padding(end = 2.dp))
            }
            Text(name, color = Color.White, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Counts the colleagues folded out of the grid, e.g. eight remotes give five tiles and "+3 more".
 */
@Composable
private fun MoreTile(hidden: Int) {
    Box(
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).background(Color(0xFF1C1E20)),
        contentAlignment = Alignment.Center,
    ) {
        Text("+$hidden more", color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}

/** Up to two initials from a name. */
private fun initials(name: String): String {
    // Splits on any run of whitespace after trimming, e.g. "  ada  lovelace king " → ["ada",
    // "lovelace"] → "AL"; a one-word name gives one letter.
    val words = name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }.take(2)
    return words.joinToString("") { it.take(1).uppercase() }
}

/** The colleagues invited to the meeting, by first name, for the wait message. */
private fun invitedNames(m: Meeting, me: String?): String {
    // Drops the current user by staff id (no one is dropped when it is null) and keeps each name
    // up to its first space.
    val others = m.members.filter { it.id != me }.map { it.name.substringBefore(' ') }
    return when (others.size) {
        0 -> "your colleagues"
        1 -> others[0]
        // Two or three names are joined naturally, e.g. [Ana, Ben, Cy] → "Ana, Ben and Cy"; none
        // or four and more fall back to "your colleagues".
        2, 3 -> others.dropLast(1).joinToString(", ") + " and " + others.last()
        else -> "your colleagues"
    }
}
