/*
 * Drives the staff Messages tab through MainActivity, with each other party played by a separate
 * Messenger opened against the StandIn server. The StandIn rule starts the server and holds the
 * shared state; the compose rule launches the activity, and tests sign the app in through the
 * email-code screens first. Test code reads and writes that state only inside
 * synchronized(standIn.state), because server threads use the same object. Messages sent by the
 * other party reach the app through the server. Replies are checked by polling that Messenger's
 * inbox until the expected text or control message arrives.
 */
package com.qualerex.team.ui.team

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.qualerex.team.AppModel
import com.qualerex.team.MainActivity
import com.qualerex.team.StandIn
import com.qualerex.team.enabled
import com.qualerex.team.press
import com.qualerex.team.pumpUntil
import com.qualerex.team.typeInto
import com.qualerex.team.windowNode
import com.qualerex.team.api.Api
import com.qualerex.team.api.ApiMessages
import com.qualerex.team.messaging.AttachmentCrypto
import com.qualerex.team.messaging.Content
import com.qualerex.team.messaging.Control
import com.qualerex.team.messaging.MemoryStore
import com.qualerex.team.messaging.Messenger
import com.qualerex.team.messaging.MsgAttachment
import com.qualerex.team.messaging.Party
import com.qualerex.team.messaging.b64
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Staff
import stubs.server.relay

/** The Messages tab as staff use it, with the other side a plain [Messenger] against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The StandIn rule is outermost, so it wraps the activity rule: the server is set up before
     * the activity launches and is torn down only after it is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Resolved on each access through the activity's ViewModelProvider, so the AppModel returned
     * is the one the running screen uses.
     */
    private val model get() = ViewModelProvider(compose.activity)[AppModel::class.java]

    /**
     * Polls the semantics tree for up to 30 seconds; with substring set, text that merely contains
     * the string also counts.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Signs the app in with the "emailed" code and waits until its device is registered. */
    private fun signInApp(email: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        waitForText("Check your email")
        // The server records each sent code in its outbox; the newest entry for this address is
        // the one the screen is waiting for.
        val code = synchronized(standIn.state) { standIn.state.outbox.last { it.to == email }.code }
        compose.onNodeWithText("Code").performTextInput(code)
        // The messenger is only set once sign-in has finished, so later steps can rely on a device
        // existing.
        compose.waitUntil(30_000) { model.messaging.messenger != null }
    }

    /**
     * Builds the token "test-<userId>" and maps it to the user in the server's token table;
     * calling it again for the same user just rewrites the same entry.
     */
    private fun tokenFor(userId: String) = "test-$userId".also { synchronized(standIn.state) { standIn.state.tokens[it] = userId } }

    /** Another user's device. */
    private fun device(userId: String, name: String, kind: String = "staff"): Messenger = runBlocking {
        // Each call opens a fresh MemoryStore, so every call creates a separate device. A client
        // party always posts to the single client conversation, while staff resolve a chat id to
        // "/team/<id>".
        Messenger.open(
            MemoryStore(), ApiMessages(Api(standIn.server.url) { tokenFor(userId) }), Party(kind, userId), "test", name,
            pathOf = { if (kind == "client") Messenger.CLIENT_CONVERSATION else "/team/$it" },
        )
    }

    /** Polls [m]'s inbox until a message with [text] came in. */
    private fun awaitText(m: Messenger, text: String) =
        compose.waitUntil(30_000) { runBlocking { m.receive(1) }.any { it.text == text } }

    private fun send(text: String) {
        // Matches the only text-input node on the screen; onNode fails if there are none or
        // several.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun client(): Messenger {
        // Registers the user as a Staff row of kind "client" before its Messenger opens, so the
        // server already knows this id when the device registers.
        synchronized(standIn.state) { standIn.state.staff += Staff("ct_1", "Harriet Cole", "harriet.cole@mail.example", "client", "assets") }
        return device("ct_1", "Harriet Cole", "client")
    }

    @Test
    fun teamChatIsReceivedWithABadgeAndAnswered() {
        signInApp("tom@briarfield.example")
        val ana = device("st-adviser2", "Ana Costa")
        val chat = runBlocking {
            Api(standIn.server.url) { tokenFor("st-adviser2") }.createTeamChat("Planning", listOf("st-adviser"))
        }
        // Sends from the second adviser into the new chat, which includes the signed-in app user
        // through the member list "st-adviser".
        runBlocking { ana.send("/team/$chat", Content("hello")) }

        // Waits for the app's unread team count to reach exactly 1 before looking for the badge,
        // so the badge check does not pass on an unrelated "1".
        compose.waitUntil(30_000) { model.messaging.unread.team == 1 }
        waitForText("1")
        waitForText("Planning")
        compose.onNodeWithText("Planning").performClick()
        waitForText("hello")

        send("hi Ana")
        awaitText(ana, "hi Ana")
    }

    @Test
    fun aMessagePinnedFromTheMenuReachesTheOtherSideMarkedAndUnpinningClearsIt() {
        signInApp("tom@briarfield.example")
        val ana = device("st-adviser2", "Ana Costa")
        val chat = runBlocking { Api(standIn.server.url) { tokenFor("st-adviser2") }.createTeamChat("Planning", listOf("st-adviser")) }
        val plan = runBlocking { ana.send("/team/$chat", Content("the plan")) }
        waitForText("Planning")
        compose.onNodeWithText("Planning").performClick()
        waitForText("the plan")
        // Runs twice: the first pass pins the message and expects the marker to appear, the second
        // unpins it and expects the marker to disappear.
        for ((item, on) in listOf("Pin" to true, "Unpin" to false)) {
            compose.onNodeWithText("the plan").performTouchInput { longClick() }
            compose.onNodeWithText(item).performClick()
            // Waits for the other device to receive the pin or unpin control message for the
            // original message id, with the flag matching this pass.
            compose.waitUntil(30_000) { runBlocking { ana.receive(1) }.any { it.control == Control.pin(plan.id, on) } }
            // The comparison with on means the first pass waits for a 📌 marker to appear and the
            // second waits for it to vanish.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("📌", substring = true).fetchSemanticsNodes().isNotEmpty() == on }
        }
    }

    @Test
    fun signOutRevokesThisDevice() {
        signInApp("tom@briarfield.example")
        val device = model.messaging.messenger!!.deviceId
        // Asks the server, with another staff member's token, which devices receive messages in
        // the all-staff channel.
        val everyone = { runBlocking { ApiMessages(Api(standIn.server.url) { tokenFor("st-adviser2") }).get("/team/ch_all/recipients") } }
        assertTrue(device in everyone())
        compose.onNodeWithText("Me").performClick()
        // Scrolls first because the button may sit below the visible part of the Me tab.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Send code")
        // After sign-out the device id must no longer be among the channel's recipients.
        assertFalse(device in everyone())
    }

    @Test
    fun newTeamChatStartsWithTheChosenColleaguesAndOpens() {
        signInApp("tom@briarfield.example")
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("New chat").fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.autoAdvance = false // the dialog holds a text field: it is driven with the clock held
        try {
            // Triggers the button's OnClick semantics action directly rather than through a touch
            // gesture.
            compose.onNodeWithContentDescription("New chat").performSemanticsAction(SemanticsActions.OnClick)
            compose.pumpUntil { windowNode("Name (optional)") != null }
            typeInto("Name (optional)", "Planning") // this also redraws the list of people, which may have come meanwhile
            compose.pumpUntil { windowNode("Ana Costa") != null && windowNode("Jo Park") != null }
            // Start stays disabled until at least one colleague is picked.
            assertFalse(enabled("Start"))
            press("Ana Costa")
            press("Jo Park")
            compose.pumpUntil { enabled("Start") }
            press("Start")
            compose.pumpUntil { windowNode("New team chat") == null }
        } finally {
            // Restored in finally, so the later waitUntil calls run with an auto-advancing clock
            // even if a step above failed.
            compose.mainClock.autoAdvance = true
        }
        // The newest chat in the server state is the one the dialog just created.
        val chat = synchronized(standIn.state) { standIn.state.chats.last() }
        assertEquals("Planning", chat.title)
        // Three member ids are expected: "st-adviser" plus the two colleagues picked above.
        assertEquals(setOf("st-adviser", "st-adviser2", "st-compliance"), chat.members.map { it.staffId }.toSet())
        // The conversation screen showing its encryption label means the new chat opened.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("End to end encrypted").fetchSemanticsNodes().isNotEmpty() }
        waitForText("Planning")
    }

    @Test
    fun clientConversationShowsAndIsAnswered() {
        signInApp("ana@briarfield.example")
        val harriet = client()
        runBlocking { harriet.send(Messenger.CLIENT_CONVERSATION, Content("Can we talk about my pension?")) }

        // Waits for the client-unread count rather than the team count, since client messages are
        // counted separately.
        compose.waitUntil(30_000) { model.messaging.unread.clients == 1 }
        waitForText("Harriet Cole")
        compose.onNodeWithText("Harriet Cole").performClick()
        waitForText("Can we talk about my pension?")

        send("Of course, Harriet.")
        awaitText(harriet, "Of course, Harriet.")
    }

    @Test
    fun attachmentFromTheOtherSideOpens() {
        signInApp("ana@briarfield.example")
        val harriet = client()
        val plain = "%PDF-1.4 statement".toByteArray()
        // Encryption yields the sealed blob together with the key and SHA-256 that the message
        // carries.
        val sealed = AttachmentCrypto.encrypt(plain)
        synchronized(standIn.state) { standIn.state.relay.blobs["bl_1"] = b64(sealed.blob) }
        val file = MsgAttachment("bl_1", sealed.key, sealed.sha256, "statement.pdf", "application/pdf", plain.size.toLong())
        // A blob swapped on the server fails its check and opens nothing.
        synchronized(standIn.state) { standIn.state.relay.blobs["bl_2"] = b64(AttachmentCrypto.encrypt(plain).blob) }
        // Keeps the key and hash of the real file but points at the other blob, so checking the
        // downloaded blob must fail.
        val forged = file.copy(blob = "bl_2", name = "forged.pdf")
        runBlocking { harriet.send(Messenger.CLIENT_CONVERSATION, Content("My statement", a = listOf(forged, file))) }

        waitForText("Harriet Cole")
        compose.onNodeWithText("Harriet Cole").performClick()
        waitForText("statement.pdf", substring = true)
        // The Robolectric shadow records activities the app starts, so the viewer intent can be
        // inspected.
        val app = shadowOf(compose.activity.application)
        compose.onNodeWithText("forged.pdf", substring = true).performClick()
        waitForText("the file does not match the message", substring = true)
        // Opening the forged attachment must not start any viewer.
        assertNull(app.peekNextStartedActivity())
        compose.onNodeWithText("statement.pdf", substring = true).performClick()

        compose.waitUntil(30_000) { app.peekNextStartedActivity() != null }
        val viewer = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The decrypted file is shared through a content URI under "shared/", named after the
        // attachment.
        assertEquals("content://com.qualerex.team.files/shared/statement.pdf", viewer.data.toString())
        // The viewer must get read permission on that URI, or it could not open the file.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes written to the cache directory must equal the original plaintext.
        assertArrayEquals(plain, File(compose.activity.cacheDir, "shared/statement.pdf").readBytes())
    }
}
