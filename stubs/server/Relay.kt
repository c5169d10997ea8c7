/*
 * API stand-in (see ApiServer.kt): the messaging relay for end-to-end encrypted messages, under
 * /api/messages. It keeps each user's devices (identity key, encryption key, signed offer), answers
 * who a conversation's recipient devices are, fans a sent message out into per-device inboxes, holds
 * an inbox request open until a row arrives (a long poll through State.await / State.changed),
 * passes history hand-overs between a staff member's own devices, and lists the user's team chats
 * and client conversations with their unread counts. Frames are opaque to it: it checks who may
 * post where, never what is inside.
 *
 * Team chats are State.chats (created by POST /api/messages/team, Team.kt): their members are the
 * recipients. A client conversation (State.conversations) has the client and the staff of its
 * office as members. A client signs in as a user whose role is "client" and whose id is the
 * conversation's contactId; its own conversation is /conversation.
 * A conversation's unread count for a user is the messages others sent since the user last sent.
 */
package stubs.server

import com.qualerex.team.crypto.Ed25519
import com.qualerex.team.messaging.Ack
import com.qualerex.team.messaging.InboxRow
import com.qualerex.team.messaging.Messenger
import com.qualerex.team.messaging.MyDevice
import com.qualerex.team.messaging.Recipient
import com.qualerex.team.messaging.Recipients
import com.qualerex.team.messaging.Registered
import com.qualerex.team.messaging.Registration
import com.qualerex.team.messaging.SendBody
import com.qualerex.team.messaging.SignedOffer
import com.qualerex.team.messaging.TransferPost
import com.qualerex.team.messaging.TransferRow
import com.qualerex.team.messaging.msgJson
import com.qualerex.team.messaging.unb64
import java.time.Instant
import java.util.WeakHashMap

/** One registered device of a user. */
class Device(
    val id: String, val userId: String, val kind: String, val identityKey: String, val encKey: String,
    val label: String, var offer: SignedOffer,
)

/** The relay's part of the stand-in's memory. */
class Relay {
    val devices = mutableListOf<Device>()
    val inbox = mutableMapOf<String, MutableList<InboxRow>>()
    internal val transfers = mutableMapOf<String, MutableList<TransferRow>>()
    /** Encrypted attachment blobs by id, as base64 text (uploaded by the firm's other clients). */
    val blobs = mutableMapOf<String, String>()
    /** Each conversation's sends, oldest first: the sending user. */
    val sent = mutableMapOf<String, MutableList<String>>()
    var seq = 0L
}

private val relays = WeakHashMap<State, Relay>()
val State.relay: Relay get() = synchronized(relays) { relays.getOrPut(this) { Relay() } }

private fun Staff.kind() = if (role == "client") "client" else "staff"

/** A conversation: its id and the users who are its members. */
private class Conversation(val id: String, val members: List<String>)

private fun Call.conversation(kind: String): Conversation {
    val c = when (kind) {
        "team" -> state.chats.firstOrNull { it.id == path["id"] }?.let { chat -> Conversation(chat.id, chat.members.map { it.staffId }) }
        else -> (if (kind == "conversation") state.conversations.firstOrNull { it.contactId == me.id } else state.conversations.firstOrNull { it.id == path["id"] })
            ?.let { cv -> Conversation(cv.id, state.staff.filter { it.firmId == cv.firmId && it.role != "client" }.map { it.id } + cv.contactId) }
    } ?: throw HttpError(404, "no such conversation")
    if (me.id !in c.members) throw HttpError(403, "not a member of this conversation")
    return c
}

private fun State.recipient(d: Device) = Recipient(
    d.id, d.kind, if (d.kind == "staff") d.userId else null, d.identityKey, d.encKey, d.offer, staff(d.userId)?.name, d.label,
)

private fun Call.ownDevice(id: String?): Device =
    state.relay.devices.firstOrNull { it.id == id && it.userId == me.id } ?: throw HttpError(404, "no such device")

private inline fun <reified T> Call.read(): T = msgJson.decodeFromString<T>(text)

private fun State.unread(userId: String, conversationId: String): Int =
    relay.sent[conversationId].orEmpty().let { it.size - 1 - it.lastIndexOf(userId) }

fun ApiServer.relay() {
    val base = "/api/messages"
    route("POST", "$base/devices") {
        val r = read<Registration>()
        val text = Messenger.registrationText(me.kind(), me.id, r.identityKey, r.encKey).toByteArray()
        if (!runCatching { Ed25519.verify(r.identityKey.unb64(), text, r.proof.unb64()) }.getOrDefault(false)) throw HttpError(400, "bad proof")
        if (state.relay.devices.any { it.identityKey == r.identityKey }) throw HttpError(409, "this identity is registered")
        val d = Device(state.id("dv"), me.id, me.kind(), r.identityKey, r.encKey, r.label, r.offer)
        state.relay.devices += d
        ok(Registered(d.id))
    }
    route("GET", "$base/devices") { ok(state.relay.devices.filter { it.userId == me.id }.map { MyDevice(it.id, it.identityKey) }) }
    route("PUT", "$base/devices/{id}/offer") { ownDevice(path["id"]).offer = read() }
    route("DELETE", "$base/devices/{id}") {
        val d = ownDevice(path["id"])
        state.relay.devices.remove(d); state.relay.inbox.remove(d.id); state.relay.transfers.remove(d.id)
    }
    route("GET", "$base/my-devices") { ok(state.relay.devices.filter { it.userId == me.id }.map { state.recipient(it) }) }

    for ((kind, prefix) in listOf("team" to "$base/team/{id}", "conversations" to "$base/conversations/{id}", "conversation" to "$base/conversation")) {
        route("GET", "$prefix/recipients") {
            val c = conversation(kind)
            ok(Recipients(c.id, state.relay.devices.filter { it.userId in c.members }.map { state.recipient(it) }))
        }
        route("POST", "$prefix/messages") {
            val c = conversation(kind)
            val body = read<SendBody>()
            val sender = ownDevice(body.senderDeviceId)
            val current = state.relay.devices.filter { it.userId in c.members }.map { it.id }.toSet()
            // A frame for a device that is no longer a recipient means the sender's list is stale.
            if ((body.frames + listOfNotNull(body.archive)).any { it.deviceId !in current }) throw HttpError(409, "the device list changed")
            val at = Instant.now().toString()
            for (f in body.frames) {
                state.relay.inbox.getOrPut(f.deviceId) { mutableListOf() } += InboxRow(++state.relay.seq, c.id, sender.id, f.payload, at)
            }
            state.relay.sent.getOrPut(c.id) { mutableListOf() } += me.id
            state.chats.replaceAll { if (it.id == c.id) it.copy(lastMessageAt = at) else it }
            state.conversations.replaceAll { if (it.id == c.id) it.copy(lastMessageAt = at) else it }
        }
    }

    route("GET", "$base/inbox") {
        val d = ownDevice(query["device"])
        val until = System.currentTimeMillis() + (query["wait"]?.toLongOrNull() ?: 0L).coerceIn(0, 60) * 1000
        while (state.relay.inbox[d.id].isNullOrEmpty() && System.currentTimeMillis() < until) state.await(until - System.currentTimeMillis())
        ok(state.relay.inbox[d.id].orEmpty().toList())
    }
    route("POST", "$base/inbox/ack") { val a = read<Ack>(); state.relay.inbox[ownDevice(a.device).id]?.removeAll { it.id in a.ids } }

    route("POST", "$base/transfers") {
        val t = read<TransferPost>()
        if (t.parts.size > 50) throw HttpError(400, "at most 50 parts")
        ownDevice(t.senderDeviceId); ownDevice(t.toDeviceId)
        for (p in t.parts) state.relay.transfers.getOrPut(t.toDeviceId) { mutableListOf() } += TransferRow(++state.relay.seq, t.senderDeviceId, p)
    }
    route("GET", "$base/transfers") { ok(state.relay.transfers[ownDevice(query["device"]).id].orEmpty().toList()) }
    route("POST", "$base/transfers/ack") { val a = read<Ack>(); state.relay.transfers[ownDevice(a.device).id]?.removeAll { it.id in a.ids } }

    route("GET", "$base/blobs/{id}") {
        respond(200, (state.relay.blobs[path["id"]] ?: throw HttpError(404, "no such blob")).toByteArray(), "text/plain")
    }

    route("GET", "$base/team") {
        ok(state.chats.filter { chat -> chat.members.any { it.staffId == me.id } }.map { it.copy(unread = state.unread(me.id, it.id)) })
    }
    route("GET", "$base/conversations") {
        val mine = if (me.kind() == "client") state.conversations.filter { it.contactId == me.id } else state.conversations.filter { it.firmId == me.firmId }
        ok(mine.map { it.copy(unread = state.unread(me.id, it.id)) })
    }
}
