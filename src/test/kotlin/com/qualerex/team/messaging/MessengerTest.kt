/*
 * Builds one Messenger per simulated device, as the app builds it. Each device gets its own
 * SecureStore folder, a token mapped to its user in the server state, and an ApiMessages client.
 * Tests then check delivery between devices through the server's relay. pull() makes one pass of
 * the inbox the way the app's loop does, and shown() folds a conversation's history into what a
 * screen displays. inbox() copies a device's waiting relay rows under the state lock. Several
 * tests edit that state directly to alter payloads, offers or rows, then check that the receiver
 * drops what it cannot open while still acknowledging the rows.
 */
package com.qualerex.team.messaging

import android.content.ContextWrapper
import com.qualerex.team.StandIn
import com.qualerex.team.api.Api
import com.qualerex.team.api.ApiMessages
import com.qualerex.team.api.ChatMember
import com.qualerex.team.api.TeamChat
import com.qualerex.team.crypto.Ed25519
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.Staff
import stubs.server.relay

/**
 * Messengers built as the app builds them (SecureStore, ApiMessages, the relay of the API stand-in),
 * one per device, each device with its own store; rows are taken in as the app's inbox loop does.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerTest {
    @get:Rule val standIn = StandIn()

    private val chat = "ch_all"
    private val team = "/team/$chat"

    /** A device's own store: SecureStore under a folder of its own. */
    private fun store(tag: String): SecureStore {
        val app = RuntimeEnvironment.getApplication()
        // Overriding getNoBackupFilesDir gives each tag its own folder, so devices in one process
        // keep separate keys. Opening the same tag again reads the same keys back.
        return SecureStore(object : ContextWrapper(app) { override fun getNoBackupFilesDir() = File(app.filesDir, "device-$tag") })
    }

    private fun device(
        user: String, name: String, tag: String, kind: String = "staff", clock: () -> Long = { System.currentTimeMillis() },
    ): Messenger = runBlocking {
        // Each device has its own token mapped to the user id, so the server attributes that
        // device's calls to that user.
        synchronized(standIn.state) { standIn.state.tokens["token-$tag"] = user }
        // Maps a conversation id to its API path. A client always uses CLIENT_CONVERSATION. An id
        // found among the server's chats goes under /team, and any other id goes under
        // /conversations.
        val pathOf: suspend (String) -> String = { cid ->
            when {
                kind == "client" -> Messenger.CLIENT_CONVERSATION
                synchronized(standIn.state) { standIn.state.chats.any { it.id == cid } } -> "/team/$cid"
                else -> "/conversations/$cid"
            }
        }
        Messenger.open(store(tag), ApiMessages(Api(standIn.server.url) { "token-$tag" }), Party(kind, user), tag, name, clock, pathOf = pathOf)
    }

    /** One pass of the app's inbox loop. */
    private fun Messenger.pull(): List<Message> = runBlocking {
        // Fetches the device's inbox rows and decodes them with msgJson. It hands them to
        // collectInbox, which returns the messages it could open.
        collectInbox(msgJson.decodeFromString(ListSerializer(InboxRow.serializer()), api.get("/inbox?device=$deviceId&wait=2")))
    }

    private fun Messenger.post(path: String, c: Content): Message = runBlocking { send(path, c) }
    /**
     * Fold.fold applies reactions and edits in the raw history to the messages they target, giving
     * the list a screen shows.
     */
    private fun Messenger.shown(cid: String): List<Shown> = runBlocking { Fold.fold(history(cid)) }
    /**
     * The rows are copied under the lock so the check does not race the server. A device with no
     * entry gives an empty list.
     */
    private fun inbox(deviceId: String) = synchronized(standIn.state) { standIn.state.relay.inbox[deviceId].orEmpty().toList() }

    @Test
    fun messageReachesAnotherStaffMemberAndReplyGoesBack() {
        val maria = device("st-admin", "Maria Santos", "maria")
        val tom = device("st-adviser", "Tom Reed", "tom")

        val sent = maria.post(team, Content("Can you take the 3 pm call?"))
        // single() also proves the message arrived exactly once.
        val got = tom.pull().single()
        assertEquals(sent.id, got.id)
        assertTrue(inbox(tom.deviceId).isEmpty())  // acked
        val seen = tom.shown(chat).single()
        assertEquals(maria.shown(chat).single().text, seen.text)
        assertEquals("Maria Santos", seen.message.from.name)
        assertFalse(seen.mine)

        // The reply quotes the original id, sender name and text. The first device then sees
        // reply.id pointing back, with its own message listed first as mine.
        tom.post(team, Content("Yes, I will", r = ReplyTo(sent.id, "Maria Santos", sent.text)))
        val back = maria.pull().single()
        assertEquals("Yes, I will", back.text)
        assertEquals(sent.id, back.reply?.id)
        assertEquals(listOf(true, false), maria.shown(chat).map { it.mine })
    }

    @Test
    fun reactionAndEditFoldIntoTheMessage() {
        val maria = device("st-admin", "Maria Santos", "maria")
        val tom = device("st-adviser", "Tom Reed", "tom")
        val sent = maria.post(team, Content("Meet at 3"))
        tom.pull()

        // Control messages carry empty text and an action in x; folding applies them to the
        // message they name rather than showing them.
        tom.post(team, Content("", x = Control.react(sent.id, "👍")))
        tom.post(team, Content("", x = Control.edit(sent.id, "Tom was here")))  // not his message: ignored
        // Only the author's edit takes effect, so both devices end with the author's new text and
        // an edit time set.
        maria.post(team, Content("", x = Control.edit(sent.id, "Meet at 4")))
        maria.pull()
        tom.pull()

        // The reactor appears as You on their own device and by name on the other, with the same
        // party id on both.
        for ((m, name) in listOf(maria to "Tom Reed", tom to "You")) {
            val s = m.shown(chat).single()
            assertEquals("Meet at 4", s.text)
            assertNotNull(s.editedAt)
            assertEquals(listOf(Reaction("👍", listOf("staff:st-adviser"), listOf(name))), s.reactions)
        }
    }

    @Test
    fun secondDeviceOfTheSameStaffMemberReceivesTheHistory() {
        // History items carry parties only for staff ids of letters, digits and '-' (History.kt:27).
        synchronized(standIn.state) {
            // The staff member and the two-person chat are added under the lock before any device
            // opens, so pathOf maps ch-pair under /team.
            standIn.state.staff += Staff("st-lee", "Lee Moss", "lee.moss@briarfield.example", "adviser", "assets")
            standIn.state.chats += TeamChat("ch-pair", null, createdAt = "2026-01-01T00:00:00Z",
                members = listOf(ChatMember("st-lee", name = "Lee Moss"), ChatMember("st-adviser", name = "Tom Reed")))
        }
        val lee = device("st-lee", "Lee Moss", "lee")
        val tom = device("st-adviser", "Tom Reed", "tom")
        lee.post("/team/ch-pair", Content("First"))
        tom.pull()
        tom.post("/team/ch-pair", Content("Second"))
        lee.pull()

        // The same user with a new tag gets a second store, and so a second device id for that
        // user.
        val tablet = device("st-lee", "Lee Moss", "lee-tablet")
        // What the app's loop does on each device: share (throttled), then take transfers in.
        runBlocking { tablet.shareHistory() }
        // Only the older device's share is checked: it returns the new device's id as the one it
        // sent history to.
        assertEquals(listOf(tablet.deviceId), runBlocking { lee.shareHistory() })
        val rows = runBlocking {
            msgJson.decodeFromString(ListSerializer(TransferRow.serializer()), tablet.api.get("/transfers?device=${tablet.deviceId}"))
        }
        // Both earlier messages come over as transfer rows and are kept with mine taken from the
        // original sender. Afterwards the relay holds no transfers for the new device.
        assertEquals(2, runBlocking { tablet.syncTransfers(rows) }.size)
        assertEquals(listOf("First" to true, "Second" to false), tablet.shown("ch-pair").map { it.text to it.mine })
        assertTrue(synchronized(standIn.state) { standIn.state.relay.transfers[tablet.deviceId].isNullOrEmpty() })
    }

    @Test
    fun clientConversationRunsThroughItsOwnPath() {
        synchronized(standIn.state) { standIn.state.staff += Staff("ct_1", "Harriet Cole", "harriet.cole@mail.example", "client", null) }
        // A client device has kind client, so pathOf sends every message to CLIENT_CONVERSATION,
        // whatever the id.
        val client = device("ct_1", "Harriet Cole", "harriet", kind = "client")
        val ana = device("st-adviser2", "Ana Costa", "ana")

        client.post(Messenger.CLIENT_CONVERSATION, Content("Is my transfer done?"))
        val got = ana.pull().single()
        // The staff device sees the message in conversation cv_ct_1 from party client, and replies
        // on that conversation's path.
        assertEquals("cv_ct_1", got.conversationId)
        assertEquals("client", got.party)
        ana.post("/conversations/cv_ct_1", Content("Yes, this morning"))
        val reply = client.pull().single()
        assertEquals("staff:st-adviser2", reply.party)
        assertEquals(listOf(true, false), client.shown("cv_ct_1").map { it.mine })
    }

    @Test
    fun tamperedFrameIsDroppedAndTheSessionStillOpensTheNext() {
        val maria = device("st-admin", "Maria Santos", "maria")
        val tom = device("st-adviser", "Tom Reed", "tom")
        maria.post(team, Content("Original"))
        // Decodes the first waiting row into its WireFrame and flips the lowest bit of the last
        // byte of f.c. It then re-encodes the frame into the row, so only the sealed content
        // differs.
        synchronized(standIn.state) {
            val rows = standIn.state.relay.inbox.getValue(tom.deviceId)
            val wire = msgJson.decodeFromString(WireFrame.serializer(), unb64(rows[0].payload).decodeToString())
            val body = unb64(wire.f.c).also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
            val forged = wire.copy(f = wire.f.copy(c = b64(body)))
            rows[0] = rows[0].copy(payload = b64(msgJson.encodeToString(WireFrame.serializer(), forged).toByteArray()))
        }
        // The altered frame yields no message but is still acknowledged. The next message on the
        // same session still opens.
        assertTrue(tom.pull().isEmpty())
        assertTrue(inbox(tom.deviceId).isEmpty())  // acked all the same

        maria.post(team, Content("Again"))
        assertEquals(listOf("Again"), tom.pull().map { it.text })
    }

    @Test
    fun offerWithAWrongSignatureGetsNoFrame() {
        val maria = device("st-admin", "Maria Santos", "maria")
        val tom = device("st-adviser", "Tom Reed", "tom")
        val jo = device("st-compliance", "Jo Park", "jo")
        runBlocking {
            // The third device's own offer is re-signed with a newly generated key that is not the
            // device's, and published in its place.
            val own = msgJson.decodeFromString(ListSerializer(Recipient.serializer()), jo.api.get("/my-devices")).single()
            val offer = own.offer!!.offer
            val (otherKey, _) = Ed25519.generateKeyPair()
            val forged = SignedOffer(offer, b64(Ed25519.sign(otherKey, Messenger.offerText(offer).toByteArray())))
            jo.api.put("/devices/${jo.deviceId}/offer", msgJson.encodeToString(SignedOffer.serializer(), forged))
        }
        maria.post(team, Content("For Tom only"))
        // No row reaches the third device, while the intended recipient still receives the
        // message.
        assertTrue(inbox(jo.deviceId).isEmpty())
        assertEquals(listOf("For Tom only"), tom.pull().map { it.text })
    }

    @Test
    fun unknownSenderIsLookedUpAgainAndAStrangerIsDropped() {
        val maria = device("st-admin", "Maria Santos", "maria")
        val tom = device("st-adviser", "Tom Reed", "tom")
        tom.post(team, Content("Morning"))  // Tom's directory now holds the chat's devices
        val ana = device("st-adviser2", "Ana Costa", "ana")
        ana.post(team, Content("Hello from Ana"))
        synchronized(standIn.state) {
            val rows = standIn.state.relay.inbox.getValue(tom.deviceId)
            // The second adviser's device opened after the receiver last listed the chat's
            // devices, so its message comes from a sender still unknown and must be looked up. The
            // appended copy with an unknown device id must be dropped, and both rows acknowledged.
            rows += rows[0].copy(id = 999, senderDeviceId = "dv_stranger")
        }
        assertEquals(listOf("Hello from Ana"), tom.pull().map { it.text })
        assertTrue(inbox(tom.deviceId).isEmpty())
    }

    @Test
    fun rotatedOfferStillOpensWhatWasSealedToTheOldOne() {
        val maria = device("st-admin", "Maria Santos", "maria")
        val tom = device("st-adviser", "Tom Reed", "tom")
        // The receiver's published offer is read before anything is sealed to it, for comparison
        // after the restart.
        val before = synchronized(standIn.state) { standIn.state.relay.devices.single { it.id == tom.deviceId }.offer }
        maria.post(team, Content("Sealed to the first offer"))

        // Tom's app starts again eight days later: the same device publishes a fresh offer.
        val later = device("st-adviser", "Tom Reed", "tom", clock = { System.currentTimeMillis() + 8 * 86_400_000L })
        assertEquals(tom.deviceId, later.deviceId)
        assertNotEquals(before, synchronized(standIn.state) { standIn.state.relay.devices.single { it.id == tom.deviceId }.offer })
        // The message sealed to the replaced offer must still open on the restarted device.
        assertEquals(listOf("Sealed to the first offer"), later.pull().map { it.text })
    }

    @Test
    fun registrationRefusedForAKnownIdentityFindsTheDeviceAgain() {
        val tom = device("st-adviser", "Tom Reed", "tom")
        // The keys were kept but the server's id was not (the app stopped after registering).
        val s = store("tom")
        // Clears serverId in the stored keys, keeping the key material, as if the app had stopped
        // right after registering.
        s.set("keys", msgJson.encodeToString(Keys.serializer(), msgJson.decodeFromString(Keys.serializer(), s.get("keys")!!).copy(serverId = null)))

        // Reopening registers again with the same identity. The messenger must end up with its
        // earlier device id, and the server must still list exactly one device for the user.
        val again = device("st-adviser", "Tom Reed", "tom")
        assertEquals(tom.deviceId, again.deviceId)
        assertEquals(1, synchronized(standIn.state) { standIn.state.relay.devices.count { it.userId == "st-adviser" } })
    }
}
