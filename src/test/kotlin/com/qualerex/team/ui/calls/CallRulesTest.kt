/*
 * Unit-level checks on the rules behind live transcription, calling CallListener and
 * CallTranscription directly instead of going through screens. The prepare helper runs
 * CallListener.prepare far enough to reach the recogniser's support query, answers that query
 * through the Robolectric shadow, and returns the finished result. The other tests feed fixed
 * strings and Segment values into CallTranscription's pure functions and compare the outputs with
 * exact expected values.
 */
package com.qualerex.team.ui.calls

import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import com.qualerex.team.api.NewSegment
import com.qualerex.team.api.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The rules live transcription rests on: the recogniser's locale, the posting line's pieces, whose lines are whose. */
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    /**
     * The Unconfined dispatcher runs prepare on this thread until it suspends waiting for support;
     * the triggered result and the looper idle let it resume, and getCompleted throws if it is
     * still not done.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun prepare(language: String, support: RecognitionSupport.Builder.() -> Unit): CallListener.Prepared {
        val result = CoroutineScope(Dispatchers.Unconfined).async { CallListener.prepare(RuntimeEnvironment.getApplication(), language) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(RecognitionSupport.Builder().apply(support).build())
        shadowOf(Looper.getMainLooper()).idle()
        return result.getCompleted()
    }

    @Test fun theRecognizerTakesAnInstalledLocaleWaitsForAPendingOneDownloadsASupportedOneOrHasNone() {
        // Portuguese is asked for but only pt-BR is installed, so that locale is used at once,
        // with a note that says so.
        assertEquals(
            CallListener.Prepared("pt-BR", "European Portuguese isn't available for transcription on this phone, so Brazilian Portuguese is used.", ready = true),
            prepare("pt") { setInstalledOnDeviceLanguages(listOf("pt-BR")) },
        )
        // A pending download gives ready = false; the tag expected here is en-GB, not the pending
        // en-US.
        assertEquals(CallListener.Prepared("en-GB", null, ready = false), prepare("en") { setPendingOnDeviceLanguages(listOf("en-US")) })
        // A locale that is only supported, not installed, is chosen and a model download is
        // started for it.
        assertEquals(CallListener.Prepared("es-MX", null, ready = false), prepare("es") { setSupportedOnDeviceLanguages(listOf("es-MX")) })
        val download = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).latestModelDownloadIntent
        assertEquals("es-MX", download?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The download is only queued until the recogniser's service binds, so it outlives prepare.
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
        // With no installed, pending or supported match for English, prepare reports unsupported.
        assertTrue(prepare("en") { setSupportedOnDeviceLanguages(listOf("fr-FR")) }.unsupported)
    }

    @Test fun longPhrasesArePostedInPiecesCutAtAWordPastHalfwayElseAt2000() {
        // The mixed spaces and newlines are collapsed to single spaces, giving 600 words and 2999
        // characters; the cut falls at the last space under 2000, after 400 words (1999
        // characters), which leaves 200 words (999 characters).
        val words = CallTranscription.pieces(List(600) { "word" }.joinToString(" \n "))
        assertEquals(listOf(1999, 999), words.map { it.length })
        assertTrue(words.all { !it.contains("  ") && !it.contains('\n') })
        // A run with no spaces cannot be cut at a word, so it is cut every 2000 characters: 4500
        // gives 2000, 2000 and 500.
        assertEquals(listOf(2000, 2000, 500), CallTranscription.pieces("x".repeat(4500)).map { it.length })
    }

    @Test fun aMeetingLineIsMineOnlyWhenTheServerStoredItForMe() {
        val said = NewSegment("me", "Agreed.", 1_000, 2_000)
        // The text and times match in both segments; only the stored staff id decides whether the
        // line is this user's.
        assertTrue(CallTranscription.samePhrase(said, Segment(7, "member", "Agreed.", 1_000, 2_000, "st_a"), "st_a"))
        assertFalse(CallTranscription.samePhrase(said, Segment(8, "member", "Agreed.", 1_000, 2_000, "st_b"), "st_a"))
        // The caller's own staff id gives "You" whatever the stored name, a blank name falls back
        // to "A colleague", and the client role gives "Client" with no name or id.
        assertEquals("You", CallTranscription.speakerLabel("member", "Ana Costa", "st_a", "st_a"))
        assertEquals("Tom Reed", CallTranscription.speakerLabel("member", "Tom Reed", "st_b", "st_a"))
        assertEquals("A colleague", CallTranscription.speakerLabel("member", " ", "st_b", "st_a"))
        assertEquals("Client", CallTranscription.speakerLabel("client", null, null, "st_a"))
    }
}
