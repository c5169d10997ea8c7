/*
 * Calls Api directly against an ApiServer started on a free port for each test instance. The tests
 * check how error answers map to exceptions, and how the live transcript and answer streams
 * deliver their data. adviser() requests a code, signs in with the code the server recorded, and
 * returns an Api carrying the resulting token.
 */
package com.qualerex.team.api

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.ApiServer
import stubs.server.lastCode

/** The rules every screen's calls rest on, against the API stand-in. */
class ApiTest {
    private val server = ApiServer(0).start()
    private val call = CallSubject.BookedCall("bk_2")

    @After fun stop() = server.close()

    /**
     * The token lambda is read for each call; with no argument it gives null, so calls carry no
     * token.
     */
    private fun api(token: String? = null) = Api(server.url) { token }

    private suspend fun adviser(): Api {
        val email = "tom@briarfield.example"
        api().sendCode(email)
        return api(api().signIn(email, server.state.lastCode(email)!!))
    }

    @Test fun `an answer of 401 ends the session as SignedOut`() = runBlocking {
        assertTrue(runCatching { api("no-longer-valid").me() }.exceptionOrNull() is SignedOut)
    }

    @Test fun `an error answer becomes an ApiException with the server's message`() = runBlocking {
        // A code the server never issued gives status 400, and the server's own message arrives in
        // error.
        val e = runCatching { api().signIn("tom@briarfield.example", "123456") }.exceptionOrNull() as ApiException
        assertEquals(400, e.status)
        assertEquals("That code is wrong or has expired. Check it, or send a new one.", e.error)
    }

    @Test fun `the live transcript's frames arrive as events`() = runBlocking {
        val api = adviser()
        api.startTranscript(call, "en")
        val events = Channel<TranscriptEvent>(Channel.UNLIMITED)
        // Frames are copied into an unlimited channel, so each receive below can time out on its
        // own without blocking the collector.
        val feed = launch { api.transcriptEvents(call).collect { events.send(it) } }
        assertEquals(TranscriptEvent.Ready(true, null), withTimeout(10_000) { events.receive() })
        api.postSegments(call, listOf(NewSegment("client", "Can we talk about my pension?", 0, 2_000)))
        val segments = withTimeout(15_000) { events.receive() } as TranscriptEvent.Segments
        assertEquals("Can we talk about my pension?", segments.list.single().text)
        feed.cancel() // the call is cancelled with the flow, or this would not return
    }

    @Test fun `the answer stream gives its text, and an error event fails it`() = runBlocking {
        val api = adviser()
        api.startTranscript(call, "en")
        // Before any segment exists, the stream ends with an error event instead of completing, so
        // toList throws an ApiException.
        val e = runCatching { api.askAboutCall(call, "What about the pension?").toList() }.exceptionOrNull() as ApiException
        assertEquals("Nothing has been transcribed yet.", e.error)

        api.postSegments(call, listOf(NewSegment("client", "Can we talk about my pension?", 0, 2_000)))
        // Once one segment is posted, the answer arrives in pieces, which are joined here into the
        // full text.
        val answer = api.askAboutCall(call, "What about the pension?").toList().joinToString("")
        assertEquals("From the transcript: “Can we talk about my pension?”", answer)
    }
}
