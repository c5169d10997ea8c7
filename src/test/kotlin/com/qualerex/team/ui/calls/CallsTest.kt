/*
 * Drives calls and meetings from the Today screen, with LiveKit.lastRoom exposing the room the app
 * opened and the speech recogniser driven through its Robolectric shadow. Helpers sign in by
 * token, start or join a call, and open transcription with English installed; tests then fire room
 * or recogniser events and check both the screen and standIn.state. Because the posting of
 * transcript lines and the stop step run on the main looper's clock, later advances that clock a
 * second at a time until the server state matches. CallState.active is checked to see whether the
 * app still holds a call.
 */
package com.qualerex.team.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.qualerex.team.AppModel
import com.qualerex.team.MainActivity
import com.qualerex.team.StandIn
import com.qualerex.team.api.Segment
import com.qualerex.team.api.TranscriptMeta
import io.livekit.android.LiveKit
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.server.Transcript

/** Calls and meetings as staff, against the API stand-in and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CallsTest {
    private val standIn = StandIn()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * A getter, so every read returns whatever room was created last; the !! fails if no call has
     * been opened.
     */
    private val room: Room get() = LiveKit.lastRoom!!

    /**
     * Runs before each test, so calls start without a permission dialog and on-device recognition
     * is reported as available unless a test changes it.
     */
    @Before fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    }

    /**
     * Polls until at least one node matches; waitUntil fails the test once the time limit passes.
     */
    private fun waitFor(matcher: SemanticsMatcher, millis: Long = 10_000) =
        rule.waitUntil(millis) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    /**
     * Clicks through the semantics action on the first match, then waits for idle so the next step
     * sees the screen that results.
     */
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun tap(text: String) = tap(hasText(text))

    /**
     * Icon buttons carry no text, so they are found by their content description.
     */
    private fun button(label: String) = tap(hasContentDescription(label))

    /** Runs the main looper's clock on a second at a time (the posting line and stop wait on it) until [done]. */
    private fun later(done: () -> Boolean) {
        // At most 40 rounds, i.e. up to 40 seconds of looper time and about 4 seconds of real
        // time; the short sleep lets work on other threads catch up, and the final assert fails if
        // the condition never held.
        repeat(40) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
        }
        assertTrue(done())
    }

    /**
     * Maps the token t_<staffId> to that staff member in server state before signing in, so the
     * app's first calls with it are accepted.
     */
    private fun signIn(staffId: String) {
        synchronized(standIn.state) { standIn.state.tokens["t_$staffId"] = staffId }
        rule.runOnUiThread { ViewModelProvider(rule.activity)[AppModel::class.java].signedIn("t_$staffId", false) }
        tap("Today")
    }

    /** Signed in as the admin, a meeting starting now with two colleagues; lands in it. */
    private fun startMeeting(): String {
        signIn("st-admin")
        tap("New")
        // The first editable field on the new-meeting screen takes the meeting's title.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Pension desk")
        tap("Tom Reed")
        tap("Ana Costa")
        tap("Start meeting")
        waitForText("Waiting for Tom and Ana to join…")
        // The meeting just created is taken to be the last one in server state.
        return synchronized(standIn.state) { standIn.state.meetings.last().id }
    }

    /**
     * Stores a transcript under the key "meetings/<id>", with each phrase numbered from 1 and
     * spaced 5 s apart and 4 s long: the second phrase runs from 5000 to 9000 ms.
     */
    private fun seedTranscript(meeting: String, vararg phrases: String) = synchronized(standIn.state) {
        val now = Instant.now().toString()
        standIn.state.transcripts["meetings/$meeting"] = Transcript(TranscriptMeta("tr_1", null, meeting, "en", now, null, now, false)).apply {
            phrases.forEachIndexed { i, text -> segments += Segment(i + 1, "member", text, i * 5_000, i * 5_000 + 4_000, "st-admin", "Maria Santos") }
        }
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /** Opens the sheet and starts transcription with consent; the phone has English installed. */
    private fun startTranscribing() {
        button("Transcript and summary")
        tap("Transcribe this meeting")
        // The only toggle on the sheet is the consent switch, which Start needs.
        tap(isToggleable())
        tap("Start")
        // The recogniser is created asynchronously, so the support result can only be triggered
        // once it exists.
        later { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-GB")).build())
        // A recogniser intent shows that listening has started in the installed locale.
        later { recognizer().lastRecognizerIntent != null }
    }

    /**
     * single() requires the server to hold exactly one transcript.
     */
    private fun stored() = synchronized(standIn.state) { standIn.state.transcripts.values.single().segments.map { it.text } }

    @Test fun startsAMeetingNowWithTwoColleagues() {
        val id = startMeeting()
        val meeting = synchronized(standIn.state) { standIn.state.meetings.single { it.id == id } }
        assertEquals(listOf("st-adviser", "st-adviser2"), meeting.members.map { it.id })
        // A started meeting should mark a call as active and join with the microphone on.
        assertTrue(CallState.active)
        assertEquals(true, room.localParticipant.isMicrophoneEnabled())
    }

    @Test fun mutesAndTurnsTheCameraOffAndOn() {
        startMeeting()
        // The !! fails if the track for that source was never published.
        fun muted(source: Track.Source) = room.localParticipant.getTrackPublication(source)!!.muted
        button("Mute")
        waitFor(hasContentDescription("Unmute"))
        assertTrue(muted(Track.Source.MICROPHONE))
        button("Unmute")
        waitFor(hasContentDescription("Mute"))
        assertFalse(muted(Track.Source.MICROPHONE))
        button("Turn camera off")
        waitFor(hasContentDescription("Turn camera on"))
        assertTrue(muted(Track.Source.CAMERA))
        button("Turn camera on")
        waitFor(hasContentDescription("Turn camera off"))
        assertFalse(muted(Track.Source.CAMERA))
    }

    @Test fun transcribesTwoPhrasesThenStopsWithASummary() {
        startMeeting()
        startTranscribing()
        // The request reaches the service after startListening returns, so the audio's read end is still open.
        val source = recognizer().lastRecognizerIntent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!
        assertTrue(source.fileDescriptor.valid())
        // Each segment result stands for one finished phrase; both should reach the screen and
        // then the server, in the order spoken.
        recognizer().triggerOnSegmentResults(results("Let's move the pension to the new provider."))
        recognizer().triggerOnSegmentResults(results("Tom will send the forms on Monday."))
        waitForText("Tom will send the forms on Monday.")
        // Posting runs on the looper's clock, so only later's clock steps let both lines reach the
        // server.
        later { stored().size == 2 }
        assertEquals(listOf("Let's move the pension to the new provider.", "Tom will send the forms on Monday."), stored())
        tap("Stop transcribing")
        // Stopping ends with a summary on the stored transcript, after which the summary's
        // sections are shown.
        later { synchronized(standIn.state) { standIn.state.transcripts.values.single().summary != null } }
        waitForText("What was said")
        waitForText("Actions")
    }

    @Test fun answersAQuestionAboutTheMeeting() {
        // With bookings cleared, the Join on Today opens a meeting; the transcript is seeded for
        // mt_1, the meeting the question is answered from.
        synchronized(standIn.state) { standIn.state.bookings.clear() }
        signIn("st-admin")
        seedTranscript("mt_1", "We agreed to review the pension in March.", "The weather was grey.")
        tap("Join")
        waitForText("Waiting for Tom and Ana to join…")
        button("Transcript and summary")
        waitForText("ASK ABOUT THIS MEETING")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("When is the pension review?")
        tap("↗")
        // The answer quotes the phrase that matches the question and leaves out the unrelated one.
        waitForText("From the transcript: “We agreed to review the pension in March.”")
    }

    @Test fun endsTheMeetingForEveryoneThenReadsItsTranscript() {
        val id = startMeeting()
        seedTranscript(id, "Thanks everyone, that's all for today.")
        tap("End for everyone")
        // The confirming button has the same label as the one that opened the dialog, so the match
        // is limited to nodes inside the dialog.
        tap(hasText("End for everyone") and hasAnyAncestor(isDialog()))
        waitForText("Ended")
        assertFalse(CallState.active)
        // Ending for everyone should both release the call and record an end time for the meeting
        // on the server.
        assertTrue(synchronized(standIn.state) { standIn.state.meetings.single { it.id == id }.endedAt != null })
        // The ended meeting stays listed by its title, and opening it shows the seeded transcript.
        tap("Pension desk")
        waitForText("Thanks everyone, that's all for today.")
    }

    @Test fun joinsABookedVideoCallWithTheClient() {
        // Without meetings, the Join on Today belongs to the booked client call.
        synchronized(standIn.state) { standIn.state.meetings.clear() }
        signIn("st-adviser2")
        tap("Join")
        waitForText("Waiting for Harriet Cole…")
        assertTrue(CallState.active)
        // A remote participant with camera and microphone tracks, for the room to receive as if
        // the client joined.
        val client = RemoteParticipant("ct_1", "Harriet Cole")
        val video = VideoTrack()
        val camera = client.publish(Track.Source.CAMERA, video)
        client.publish(Track.Source.MICROPHONE, RemoteAudioTrack())
        // The join and the emitted events are run on the UI thread; tryEmit hands each event to
        // the room's flow without suspending.
        rule.runOnUiThread {
            room.join(client)
            room.events.events.tryEmit(RoomEvent.ConnectionQualityChanged(client, ConnectionQuality.GOOD))
            room.events.events.tryEmit(RoomEvent.TrackE2EEStateEvent(client, camera, E2EEState.OK))
        }
        // The quality event should appear as a content description and the E2EE OK event as the
        // encryption text.
        waitFor(hasContentDescription("Harriet connection good"))
        waitForText("End to end encrypted", substring = true)
        // Harriet's video comes back as a new track: it is the one drawn now.
        val again = VideoTrack()
        rule.runOnUiThread { room.events.events.tryEmit(RoomEvent.TrackSubscribed(again)) }
        rule.waitUntil(5_000) { again.renderers.isNotEmpty() }
        // Only the newest track should have a renderer attached, so the first track's renderers
        // are empty again.
        assertTrue(video.renderers.isEmpty())
        button("End call")
        rule.waitUntil(5_000) { !CallState.active }
        waitForText("Today")
    }

    @Test fun leavingTheCallScreenWithoutEndingItReleasesTheRoom() {
        synchronized(standIn.state) { standIn.state.meetings.clear() }
        signIn("st-adviser2")
        tap("Join")
        waitForText("Waiting for Harriet Cole…")
        // The room is captured before recreating, because the room getter returns whichever room
        // is latest.
        val call = room
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { !CallState.active }
        // A null url on the captured room shows it was disconnected when the call screen went
        // away.
        assertEquals(null, call.url)
    }

    @Test fun showsWhyACallCantStartWithoutTheCameraAndMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        synchronized(standIn.state) { standIn.state.meetings.clear() }
        signIn("st-adviser2")
        tap("Join")
        // The app must ask for the permissions itself; the denied result is then delivered by hand
        // with the request's code and one DENIED per permission asked.
        rule.waitUntil(5_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitForText("needs the camera and microphone for calls", substring = true)
        // Refusing the permissions must leave no call active, and the screen must say why.
        assertFalse(CallState.active)
    }

    @Test fun stopsListeningWhenThePhoneCantTranscribeTheLanguage() {
        startMeeting()
        startTranscribing()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
        // An unsupported-language error should stop listening and bring back the option to listen
        // on this phone, together with the explanation.
        later { rule.onAllNodes(hasText("Listen on this phone")).fetchSemanticsNodes().isNotEmpty() }
        waitForText("This phone can't transcribe this language on the device.", substring = true)
    }
}
