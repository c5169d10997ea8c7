/*
 * Runs an end-to-end encrypted LiveKit video call for one booking as a Compose screen. CallScreen
 * first makes sure camera and microphone permission is held. It then fetches a call pass and
 * builds a room from callRoomOptions with the pass's shared key. It starts collectRoomEvents with
 * its state holders, connects, and turns on the mic and camera. Those holders are written by the
 * connect effect and the event collector, and read while composing the video, badges and controls.
 * Leaving goes through end() or, on disposal, CallScreenDisposable; VideoView, QualityBars and
 * CallButton draw tracks, quality and round controls.
 */
package com.qualerex.team.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.qualerex.team.AppModel
import com.qualerex.team.api.Booking
import com.qualerex.team.api.CallSubject
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCodec
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** LiveKit room options for a call: end-to-end encryption with [keys], 720p
 *  camera capture, 32 kbps audio, and a VP8 720p encoding with 180p and 360p
 *  simulcast layers. */
fun callRoomOptions(keys: BaseKeyProvider) = RoomOptions(
    adaptiveStream = true,
    dynacast = true,
    e2eeOptions = E2EEOptions(keys),
    videoTrackCaptureDefaults = LocalVideoTrackOptions(
        captureParams = VideoPreset169.H720.capture,
    ),
    audioTrackPublishDefaults = AudioTrackPublishDefaults(
        audioBitrate = 32_000,
        dtx = true,
        red = false,
    ),
    videoTrackPublishDefaults = VideoTrackPublishDefaults(
        videoEncoding = VideoPreset169.H720.encoding,
        simulcast = true,
        videoCodec = VideoCodec.VP8.codecName,
        // Lower simulcast layers published alongside the 720p encoding.
        videoSimulcastLayers = listOf(VideoPreset169.H180, VideoPreset169.H360),
    ),
)

/** In-call UI: remote video (or the contact's name and call status), a small
 *  self-view, encryption and connection-quality badges, a transcription
 *  indicator, and mic/camera/transcript/end controls. */
@Composable
fun CallScreen(model: AppModel, booking: Booking, onEnd: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Several states are kept both as a MutableState holder and as a delegated var. The holder is
    // handed to collectRoomEvents or CallScreenDisposable so they read or write the same state,
    // and the var is used locally.
    val roomState = remember { mutableStateOf<Room?>(null) }; var room by roomState
    val remote = remember { mutableStateOf<VideoTrack?>(null) }; var remoteTrack by remote
    var localTrack by remember { mutableStateOf<VideoTrack?>(null) }
    var micOn by remember { mutableStateOf(true) }
    var camOn by remember { mutableStateOf(true) }
    val phase = remember { mutableStateOf("Connecting…") }; var status by phase
    val reconnectingState = remember { mutableStateOf(false) }; var reconnecting by reconnectingState
    // Created once and kept across recompositions, tied to this booked call; its problem callback
    // sends errors to model.problem.
    val transcription = remember {
        CallTranscription(
            CallSubject.BookedCall(booking.id), model.api,
            context.applicationContext, model.me?.staffId,
        ) { model.problem(it) }
    }
    // Both qualities start UNKNOWN, which QualityBars draws with no lit bars until
    // collectRoomEvents reports a value.
    val mine = remember { mutableStateOf(ConnectionQuality.UNKNOWN) }; var myQuality by mine
    val theirs = remember { mutableStateOf(ConnectionQuality.UNKNOWN) }; var theirQuality by theirs
    val paused = remember { mutableStateOf(false) }; var remotePaused by paused
    // Encryption flags keyed by string and filled by collectRoomEvents; while it is empty, the
    // badge stays on Securing….
    val e2eeOn = remember { mutableStateMapOf<String, Boolean>() }
    var showTranscript by remember { mutableStateOf(false) }
    val clientAudio = remember { mutableStateOf<RemoteAudioTrack?>(null) }; var contactAudio by clientAudio
    // Computed once, on first composition, from the current grants, and true only when both camera
    // and record-audio are granted; after that it changes only through the launcher result.
    var permissionsGranted by remember {
        mutableStateOf(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED },
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        permissionsGranted = result.values.all { it }
        // On denial the status text shows the settings message, and the connect effect keyed on
        // this flag returns early.
        if (!permissionsGranted) status =
            "Maplecrest Staff needs the camera and microphone for calls. Allow them in Settings."
    }

    // Steps run in this order: transcription is told the call ended, the room is disconnected and
    // released, and the state is cleared so no view draws it. Then the global active flag drops
    // and the caller is told to leave.
    fun end() {
        transcription.callEnded()
        room?.disconnect()
        room?.release()
        room = null
        CallState.active = false
        onEnd()
    }
    // Back ends the call.
    BackHandler(enabled = true) { end() }

    // Runs once on first composition and asks only when permission is missing. The answer arrives
    // in the launcher callback, which sets permissionsGranted and so restarts the effect keyed on
    // it.
    LaunchedEffect(Unit) {
        if (!permissionsGranted) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            )
        }
    }

    // Connect once permissions are held. On failure show the problem and
    // clear the call-active flag.
    LaunchedEffect(permissionsGranted) {
        // Keyed on permissionsGranted, so a false-to-true change after the permission dialog
        // restarts this effect and gets past this check.
        if (!permissionsGranted) return@LaunchedEffect
        try {
            // Suspends for the pass, which supplies the shared E2EE key, the server URL and the
            // token; a failure here reaches the generic catch below.
            val pass = model.api.callPass(booking.id)
            // A throwaway room is created and released before building this
            // call's room with the pass's E2EE key.
            LiveKit.create(context.applicationContext).release()
            // Shared-key mode: one key from the pass is set for the whole room rather than per
            // participant.
            val keys = BaseKeyProvider(enableSharedKey = true).apply { setSharedKey(pass.e2eeKey) }
            val created = LiveKit.create(
                context.applicationContext,
                callRoomOptions(keys),
            )
            // The room is published before connect so the UI, end() and the dispose step can reach
            // it while connecting.
            room = created
            CallState.active = true
            // Started in this effect's scope before connect, so it sees events from the connection
            // onward and is cancelled along with the effect.
            launch {
                collectRoomEvents(
                    created, transcription, booking,
                    e2eeOn, remote, clientAudio, paused,
                    phase, theirs, reconnectingState, mine,
                )
            }
            // Suspends until connected or throws, and the throw lands in the catch below.
            created.connect(pass.url, pass.token)
            created.localParticipant.setMicrophoneEnabled(true)
            created.localParticipant.setCameraEnabled(true)
            // Attach transcription to the mic and to the contact's audio
            // track, if one is already present.
            contactAudio = created.remoteParticipants.values
                .flatMap { it.audioTrackPublications }
                .map { (_, track) -> track }
                .filterIsInstance<RemoteAudioTrack>()
                .firstOrNull()
            // micTrack(created) supplies the local mic track; contactAudio is null here when no
            // remote audio track exists yet.
            transcription.attach(micTrack(created), contactAudio)
            // Launched separately so loading the transcription does not hold up the camera polling
            // below.
            launch { loadAndResumeTranscription(transcription) }

            // The local camera track attaches asynchronously after camera
            // enable; poll for it (up to 20 times, 250 ms apart).
            repeat(20) {
                // If the track appears on the third check, two 250 ms waits have passed, about 500
                // ms, and the remaining iterations skip. If it never appears, 20 checks and 20
                // waits take about 5 s, localTrack stays null and no self-view is drawn.
                if (localTrack == null) {
                    localTrack = created.localParticipant
                        .getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                    if (localTrack == null) delay(250)
                }
            }

            // Status as it stands right after connecting; phase is also handed to
            // collectRoomEvents, which holds the same state.
            status = if (created.remoteParticipants.isEmpty()) "Waiting for ${booking.contactName}…" else "In call"
            // Takes only the first video track found across remote participants; if there is none,
            // remoteTrack is left as it is.
            created.remoteParticipants.values
                .flatMap { it.videoTrackPublications }
                .map { (_, track) -> track }
                .filterIsInstance<VideoTrack>()
                .firstOrNull()?.let { remoteTrack = it }
        } catch (e: CancellationException) {
            // Rethrown so cancellation on leaving the screen ends the effect instead of being
            // shown as a start failure.
            throw e
        } catch (e: Throwable) {
            // The text from model.problem is used when the throwable is an Exception; an Error, or
            // a null result, falls back to the fixed message.
            status = (e as? Exception)?.let { model.problem(it) }
                ?: "The call could not start."
            CallState.active = false
        }
    }
    // On leaving composition, cleanup gets the roomState holder rather than a copied room, so it
    // sees whichever room is current at that moment.
    DisposableEffect(Unit) { onDispose { CallScreenDisposable(transcription, roomState).dispose(); room = null } }

    Box(Modifier.fillMaxSize().background(Color(0xFF0C0D0E))) {
        // The room is read once into a local so the null checks below smart-cast for this whole
        // composition pass.
        val r = room
        // Full-screen remote video needs a room, a remote track and no pause; any missing part
        // shows the name and a status line instead.
        if (r != null && remoteTrack != null && !remotePaused) {
            VideoView(room = r, track = remoteTrack!!, modifier = Modifier.fillMaxSize())
        } else {
            // No remote video yet, or it is paused for a weak connection.
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(booking.contactName, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                // The weak-connection text wins only when a remote track exists but is paused;
                // otherwise the current status is shown.
                Text(
                    if (remotePaused && remoteTrack != null) "Video paused: weak connection, audio continues" else status,
                    color = Color(0xFFA9AFB3),
                )
            }
        }
        // Shown while the room is reconnecting.
        if (reconnecting) {
            Text(
                "Reconnecting…",
                modifier = Modifier.align(Alignment.Center).padding(top = 120.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xCC2A2D30))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
            )
        }

        // Small self-view, top-right.
        val lr = localTrack
        // The self-view hides as soon as camOn is false, even though localTrack is kept for when
        // the camera comes back.
        if (r != null && lr != null && camOn) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .safeDrawingPadding()
                    .padding(16.dp)
                    .size(width = 110.dp, height = 160.dp)
                    .clip(RoundedCornerShape(16.dp)),
            ) {
                VideoView(room = r, track = lr, modifier = Modifier.fillMaxSize())
            }
        }

        // Top-left column: the encryption badge, per-person quality bars
        // ("You" always; the contact once they are present) and the
        // transcription indicator. The badge shows encrypted only when every
        // reported participant is encrypted.
        val e2eeActive = r != null && e2eeOn.isNotEmpty() && e2eeOn.values.all { it }
        Column(
            Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val tone = if (e2eeActive) Color(0xFF8FE3BF) else Color(0xFFA9AFB3)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = tone,
                )
                Text(
                    if (e2eeActive) " End to end encrypted" else " Securing…",
                    color = tone,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Quality bars appear only once a room exists; before that only the encryption badge
            // and transcription indicator can show.
            if (r != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    QualityBars("You", myQuality)
                    // The contact's label is the text before the first space in contactName, or
                    // the whole name when it has no space.
                    if (r.remoteParticipants.isNotEmpty() || remoteTrack != null) {
                        QualityBars(booking.contactName.substringBefore(' '), theirQuality)
                    }
                }
            }
            // Read during composition, so the indicator follows whatever the transcription object
            // reports as active.
            if (transcription.active) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xCC2A2D30))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.GraphicEq, null, Modifier.size(14.dp), tint = Color(0xFF8FE3BF))
                    Text(
                        " Transcription on",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // Controls.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Toggle the mic, then re-attach transcription to the current
            // mic track.
            fun applyMic() {
                // The flag flips at once so the icon and label change before the asynchronous
                // enable call finishes.
                micOn = !micOn
                scope.launch {
                    room?.localParticipant?.setMicrophoneEnabled(micOn)
                    // Re-attached after the enable call so transcription gets the mic track as it
                    // now stands. The room is read when the coroutine runs, so before connect
                    // micTrack receives null.
                    transcription.attach(micTrack(room), contactAudio)
                }
            }
            CallButton(
                if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                if (micOn) "Mute" else "Unmute",
                Color(0xFF2A2D30), onClick = ::applyMic,
            )
            fun applyCam() {
                // Flipped immediately for the UI; the camera change itself happens in the
                // coroutine.
                camOn = !camOn
                scope.launch {
                    // Before a room exists this returns early, so only the flag and the button
                    // change.
                    val lp = room?.localParticipant ?: return@launch
                    lp.setCameraEnabled(camOn)
                    // Re-acquire the local preview track after re-enabling.
                    if (camOn) localTrack = lp.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                }
            }
            CallButton(
                if (camOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                if (camOn) "Turn camera off" else "Turn camera on",
                Color(0xFF2A2D30), onClick = ::applyCam,
            )
            // Opens the transcript and summary sheet unless transcription is hidden.
            if (!transcription.hidden) {
                CallButton(
                    Icons.Filled.Subtitles, "Transcript and summary", Color(0xFF2A2D30),
                ) { showTranscript = true }
            }
            // Uses the same end() as the back gesture, so both exits share one teardown order.
            CallButton(Icons.Filled.CallEnd, "End call", Color(0xFFB3261E), ::end)
        }
    }

    // The sheet gets the transcription, whether a room currently exists, and a dismiss callback
    // that clears the flag.
    if (showTranscript) {
        TranscriptSheet(
            transcription,
            room != null,
            { showTranscript = false },
        )
    }
}

/**
 * A 64 dp circular filled button with white content; label serves only as the icon's content
 * description, not as visible text.
 */
@Composable
fun CallButton(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(64.dp),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White),
    ) { Icon(icon, contentDescription = label) }
}

@Composable
fun VideoView(room: Room, track: VideoTrack, modifier: Modifier) {
    // The renderer is bound to the room and track given when the view is created. Keyed by the
    // track, so a later different track gets a new view and the old one is released.
    key(track) {
        // update is empty, so a new room with the same track keeps the old renderer binding; only
        // a new track recreates the view through key.
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                TextureViewRenderer(ctx).also { renderer ->
                    // Wire the renderer into the room's EGL context so video
                    // actually paints, then attach the track to it.
                    room.initVideoRenderer(renderer)
                    track.addRenderer(renderer)
                }
            },
            onRelease = { renderer -> track.removeRenderer(renderer); renderer.release() },
            update = {},
        )
    }
}

/** Connection-quality bars for one participant, labelled with [label]. */
@Composable
fun QualityBars(label: String, quality: ConnectionQuality) {
    // EXCELLENT lights 3 bars, GOOD 2 and POOR 1, while UNKNOWN or any other value lights none.
    val strength = when (quality) {
        ConnectionQuality.EXCELLENT -> 3
        ConnectionQuality.GOOD -> 2
        ConnectionQuality.POOR -> 1
        else -> 0
    }
    // The lowercased enum name feeds the spoken description, for example "You connection good".
    val qualityName = quality.name.lowercase()
    Row(
        Modifier.semantics(mergeDescendants = true) {
            contentDescription = "$label connection $qualityName"
        },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text("$label ", color = Color.White, style = MaterialTheme.typography.labelSmall)
        // Bar i is 4 + (i + 1) * 3 dp tall, giving 7, 10 and 13 dp, and it lights when i + 1 ≤
        // strength, so GOOD lights the first two.
        repeat(3) { i ->
            val active = i + 1 <= strength
            Box(
                Modifier
                    .size(width = 3.dp, height = (4 + (i + 1) * 3).dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(
                        when {
                            // Unlit bars are drawn faint rather than omitted, so the row always
                            // shows three bars.
                            !active -> Color(0x4DFFFFFF)
                            // A single lit bar, the POOR case, gets its own colour, while two or
                            // three lit bars are white.
                            strength == 1 -> Color(0xFFF2A33A)
                            else -> Color.White
                        }
                    )
            )
        }
    }
}
