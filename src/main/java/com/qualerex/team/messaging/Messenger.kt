package com.qualerex.team.messaging

import com.qualerex.team.api.ApiException
import com.qualerex.team.crypto.Ed25519
import com.qualerex.team.crypto.X25519
import com.qualerex.team.crypto.pq.FSDeviceID
import com.qualerex.team.crypto.pq.FSHeader
import com.qualerex.team.crypto.pq.FSLocalOffer
import com.qualerex.team.crypto.pq.FSRandom
import com.qualerex.team.crypto.pq.FSRandomSource
import com.qualerex.team.crypto.pq.RatchetSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * A device's end-to-end messaging client: it registers its identity, keeps its signed offer fresh,
 * seals every message to each recipient device through a ratchet session, opens inbox rows and keeps
 * a local, persisted history per conversation. Session and history state is guarded by [lock].
 */
class Messenger private constructor(
    private val store: MessengerStore,
    internal val api: MessengerTransport,
    internal val party: Party,
    private val name: String,
    private val clock: () -> Long,
    private val rng: FSRandomSource,
    /** Resolves a conversation id to its transport path. */
    private val pathOf: suspend (conversationId: String) -> String,
) {
    private lateinit var keys: Keys

    /** The server-assigned device id, once registered. */
    val deviceId: String get() = keys.serverId!!

    /** Ed25519 public identity key of this device. */
    val identityKey: String get() = b64(Ed25519.publicKey(unb64(keys.edSecret)))

    /** X25519 public encryption key, published at registration. */
    val encKey: String get() = b64(X25519.publicKey(unb64(keys.xSecret)))

    /** The device id used inside frames, derived from the identity key. */
    private val fsDevice: ByteArray get() = FSDeviceID.id(unb64(identityKey))

    private val lock = Mutex()
    private val histories = HashMap<String, MutableList<Message>>()
    internal val directory = ConcurrentHashMap<String, Recipient>()  // deviceId → recipient
    private var lastShare = 0L

    // ── Device identity & registration ────────────────────────────────────────────────────────

    private fun saveKeys() = store.set("keys", msgJson.encodeToString(keys))

    /**
     * Register this device on first run, signing the registration with the identity key; once
     * registered, publish a fresh offer when the current one is older than [OFFER_ROTATE_MS].
     */
    private suspend fun registerOrRotate(label: String) {
        if (keys.serverId != null) {
            if (clock() - keys.offerAt > OFFER_ROTATE_MS) {
                val o = freshOffer()
                api.put("/devices/${keys.serverId}/offer", msgJson.encodeToString(o))
                // Written only after the server accepted the offer; if the put throws, the rotated
                // offers stay in memory but are not stored here.
                saveKeys()
            }
            return
        }
        val initial = freshOffer()
        val sig = b64(Ed25519.sign(unb64(keys.edSecret), registrationText(party.kind, party.id, identityKey, encKey).toByteArray()))
        // The keys, including the new offer's secret, are persisted before the server can publish
        // the offer, so a crash after the post still leaves this device able to answer it.
        saveKeys()
        val id = try {
            msgJson.decodeFromString<Registered>(api.post("/devices", msgJson.encodeToString(Registration(identityKey, encKey, label, sig, initial)))).id
        } catch (error: ApiException) {
            // A 409 is treated as this identity already being registered: the device with the same
            // identity key is looked up and given the new offer. Any other status, or no matching
            // device, rethrows.
            if (error.status != 409) throw error
            val existing = msgJson.decodeFromString<List<MyDevice>>(api.get("/devices")).firstOrNull { it.identityKey == identityKey } ?: throw error
            api.put("/devices/${existing.id}/offer", msgJson.encodeToString(initial))
            existing.id
        }
        keys = keys.copy(serverId = id)
        saveKeys()
    }

    // ── Signed offers ─────────────────────────────────────────────────────────────────────────

    /** Mint a locally-offered keypair and sign its public encoding with the identity key. */
    private fun freshOffer(): SignedOffer {
        val now = clock()
        val offer = FSLocalOffer.mint(fsDevice, now, rng)
        // Mark older offers retired at this moment (if not already), then prune by the keep window.
        val marked = keys.offers.map { it.copy(retiredAt = it.retiredAt ?: now) }
        val keep = marked.filter { now - (it.retiredAt ?: now) < OFFER_KEEP_MS }
        // The new offer is appended after pruning, so it is never pruned in the same call; offerAt
        // drives the rotation check.
        keys = keys.copy(offers = keep + StoredLocalOffer.of(offer), offerAt = now)
        val off = OfferJson.of(offer.offer)
        return SignedOffer(off, b64(Ed25519.sign(unb64(keys.edSecret), offerText(off).toByteArray())))
    }

    /** The stored ratchet session with [peer], if any. */
    private fun session(peer: String): RatchetSession? = store.get("session:$peer")?.let { msgJson.decodeFromString<StoredSession>(it).toSession() }
    private fun saveSession(peer: String, session: RatchetSession) = store.set("session:$peer", msgJson.encodeToString(StoredSession.of(session)))

    /** The outbound ratchet session with [r], creating it from their signed offer if needed. */
    private fun sessionWith(r: Recipient): RatchetSession? {
        session(r.deviceId)?.let { return it }
        val signed = r.offer ?: return null
        // An offer not signed by the recipient's identity key yields no session, and send skips
        // that recipient.
        if (!verify(signed, r.identityKey)) return null
        return RatchetSession.initiate(
            unb64(keys.xSecret), fsDevice, r.deviceId, unb64(r.encKey),
            signed.offer.toOffer(), clock(), rng,
        )
    }

    /** The conversation's recipients as the server reports them (offers included); remembered by device id. */
    suspend fun recipients(path: String): Recipients {
        val r = msgJson.decodeFromString<Recipients>(api.get("$path/recipients"))
        for (recipient in r.recipients) directory[recipient.deviceId] = recipient
        return r
    }

    /** The recipient known for a device id. */
    fun recipient(deviceId: String): Recipient? = directory[deviceId]

    /** Seal [c] to every other recipient device of the conversation at [path], post it and record it locally. */
    suspend fun send(path: String, c: Content, attempt: Int = 0): Message {
        val (conversation, members) = recipients(path)
        val routes = members.filterNot { it.deviceId == deviceId }
        // Sessions are built, sealed with and saved under one lock hold, so concurrent sends never
        // seal from the same stored ratchet state.
        val sealed = lock.withLock {
            val built = ArrayList<SendPart>()
            for (recipient in routes) {
                val session = sessionWith(recipient) ?: continue
                built.add(SendPart(recipient, FSDeviceID.id(unb64(recipient.identityKey)), session))
            }
            val at = clock()
            val id = b64(rng.bytes(12))
            val secret = Inner.encode(at, id, conversation, name, c).toByteArray()
            val frame = FSFrame.seal(secret, at, fsDevice, built.map { it.to to it.session }, at, rng)
            // Sessions are saved before the post; a failed post does not roll them back.
            for (part in built) saveSession(part.r.deviceId, part.session)
            Pair(at, Triple(id, conversation, built to frame))
        }
        val at = sealed.first
        val (id, _, builtFrames) = sealed.second
        val (built, frame) = builtFrames
        // Part indexes follow the built list, which is also the order handed to seal. Archive
        // parts go only in the separate archive slot, and only the first archive part is posted.
        val recipientPosts = built.indices
            .filter { built[it].r.ownerKind != "archive" }
            .map { FramePost(built[it].r.deviceId, sendWire(at, frame, it)) }
        val archiveIndex = built.indexOfFirst { it.r.ownerKind == "archive" }
        val body = SendBody(deviceId, recipientPosts, if (archiveIndex >= 0) FramePost(built[archiveIndex].r.deviceId, sendWire(at, frame, archiveIndex)) else null)

        val response = try { api.post("$path/messages", msgJson.encodeToString(body)) } catch (error: ApiException) {
            // The retry passes attempt 1 and reseals with a new id and time; a second 409, or any
            // other status, is thrown.
            if (error.status != 409 || attempt != 0) throw error
            // On a conflict, retry once with freshly fetched recipients.
            return send(path, c, 1)
        }

        // Record what we sent in the local history.
        val sent = Message(
            id, conversation, at, c.t,
            From(deviceId, name, party.kind), if (party.kind == "staff") "staff:${party.id}" else "client",
            true,
            c.a?.ifEmpty { null },
            c.r,
            c.l,
            c.m?.ifEmpty { null },
            if (c.fw == true) true else null,
            c.x,
        )
        // The message reaches local history only after the post succeeded.
        remember(sent)
        return sent
    }

    /** Base64 wire encoding of [frame] addressed to the part at [index]. */
    private fun sendWire(at: Long, frame: FSFrame, index: Int): String =
        b64(msgJson.encodeToString(WireFrame(at, frame.toJson(index))).toByteArray())

    // ── Receive ───────────────────────────────────────────────────────────────────────────────

    /**
     * Long-poll the inbox (holds up to [wait] seconds), open every row and return the messages that
     * were new to the local history. Runs off the caller's scope so a cancel can't abandon a half-done batch.
     */
    suspend fun receive(wait: Int = 25): List<Message> {
        val rows = msgJson.decodeFromString<List<InboxRow>>(api.get("/inbox?device=$deviceId&wait=$wait"))
        if (rows.isEmpty()) return emptyList()
        // A row that throws or fails to open is left out of the result; the merge cannot be cut
        // short by cancellation.
        return withContext(NonCancellable) { merge(rows.mapNotNull { runCatching { open(it) }.getOrNull() }) }
    }

    /**
     * Decrypt one inbox row into a delivered [Message], or null when the sender stays unknown or the
     * frame does not open.
     */
    internal suspend fun open(row: InboxRow): Message? {
        var sender = directory[row.senderDeviceId]
        if (sender == null) {
            // A failed directory refresh is ignored; the lookup below decides.
            runCatching { recipients(pathOf(row.conversationId)) }
            sender = directory[row.senderDeviceId] ?: return null  // still unknown → undecryptable, drop
        }
        val inner = openFrom(row.conversationId, row.senderDeviceId, row.payload, sender) ?: return null
        val messageId = Inner.id(inner) ?: return null
        return message(inner, messageId, row, sender)
    }

    internal suspend fun openFrom(
        conversationId: String, senderDeviceId: String,
        payload: String, sender: Recipient,
    ): JsonObject? {
        val wire = msgJson.decodeFromString<WireFrame>(unb64(payload).decodeToString())
        val frame = FSFrame.of(wire.f)
        // Only the first part of the frame is opened.
        val part = frame.parts.firstOrNull() ?: return null
        val header = FSHeader.decode(part.header)
        return lock.withLock {
            var session = session(senderDeviceId)
            // Find our offer by the id the header names, not by frame position.
            if (session == null || !header.sid.contentEquals(session.sid)) {
                val initData = header.initData ?: return@withLock null
                val offer = keys.offers.map { it.toLocal() }.firstOrNull { it.offer.id.contentEquals(initData.offerID) } ?: return@withLock null
                session = RatchetSession.respond(
                    unb64(keys.xSecret), fsDevice, senderDeviceId,
                    unb64(sender.encKey), frame.from, offer, header, clock(),
                )
            }
            val (secret, advanced) = FSFrame.open(frame, part, session, wire.s, clock(), rng)
            val inner = msgJson.parseToJsonElement(secret.decodeToString()).jsonObject
            // The inner time and conversation must equal the outer wire time and the row's
            // conversation, so a frame presented under another conversation id is rejected.
            if (Inner.sentAt(inner) != wire.s || Inner.conversation(inner) != conversationId || Inner.id(inner) == null) return@withLock null
            // Saved only after every check passes; a rejected or failing frame leaves the stored
            // session as it was.
            saveSession(senderDeviceId, advanced)
            inner
        }
    }

    private fun message(inner: JsonObject, id: String, row: InboxRow, sender: Recipient): Message {
        // Staff senders become "staff:<staffId>", falling back to the device id; others use their
        // owner kind. A non-staff party counts every "client" sender as its own.
        val senderParty = if (sender.ownerKind == "staff") "staff:${sender.staffId ?: sender.deviceId}" else sender.ownerKind
        val extras = Inner.clean(inner)
        return Message(
            id, row.conversationId, Inner.sentAt(inner)!!, Inner.text(inner),
            From(row.senderDeviceId, Inner.name(inner)?.ifEmpty { null } ?: sender.name, sender.ownerKind),
            senderParty, senderParty == if (party.kind == "staff") "staff:${party.id}" else "client",
            extras.attachments?.ifEmpty { null },
            extras.reply,
            extras.link,
            extras.mentions?.ifEmpty { null },
            extras.forwarded,
            extras.control,
        )
    }

    internal val ownParty: String get() = if (party.kind == "staff") "staff:${party.id}" else "client"

    // ── Own devices & history transfer ────────────────────────────────────────────────────────

    /** This account's devices as the server reports them; remembered by device id. */
    suspend fun myDevices(): List<Recipient> {
        val devices = msgJson.decodeFromString<List<Recipient>>(api.get("/my-devices"))
        for (device in devices) directory[device.deviceId] = device
        return devices
    }

    /**
     * Send the local history to this staff member's other devices that have not received it yet, at
     * most every five minutes unless [force]d. Returns the device ids that were served.
     */
    suspend fun shareHistory(force: Boolean = false): List<String> {
        if (party.kind != "staff") return emptyList()
        if (keys.serverId == null) return emptyList()
        // Five-minute throttle (300_000 ms). lastShare is set before any work and only in memory,
        // so a failed share still waits, and a new instance shares at once.
        if (!force && clock() - lastShare < History.SHARE_EVERY_MS) return emptyList()
        lastShare = clock()
        val targets = myDevices().filter {
            it.deviceId != deviceId && it.ownerKind == "staff" && it.staffId == party.id &&
                store.get("transferred:${it.deviceId}") == null
        }
        if (targets.isEmpty()) return emptyList()
        val chunks = History.parts(historyItems())
        val shared = ArrayList<String>()
        for (target in targets) {
            try {
                val frames = lock.withLock {
                    val session = sessionWith(target) ?: return@withLock null
                    val to = FSDeviceID.id(unb64(target.identityKey))
                    val wires = chunks.map { chunk ->
                        val at = clock()
                        val inner = History.inner(at, b64(rng.bytes(12)), name, chunk)
                        val frame = FSFrame.seal(inner.toByteArray(), at, fsDevice, listOf(to to session), at, rng)
                        b64(msgJson.encodeToString(WireFrame(at, frame.toJson())).toByteArray())
                    }
                    // The advanced session is saved only if at least one chunk was sealed.
                    if (wires.isNotEmpty()) saveSession(target.deviceId, session)
                    wires
                } ?: continue
                // Posted in batches of 50 frames. If a later batch fails, the earlier batches stay
                // posted without a marker, and the next share resends everything.
                for (batch in frames.chunked(History.POST_PARTS)) {
                    api.post("/transfers", msgJson.encodeToString(TransferPost(deviceId, target.deviceId, batch)))
                }
                store.set("transferred:${target.deviceId}", clock().toString())
                shared.add(target.deviceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // This device is skipped; it stays untransferred and is tried on a later share.
            }
        }
        return shared
    }

    /** The last messages of every known conversation, as history items from this party's view. */
    private suspend fun historyItems(): List<HistoryItem> {
        val ids = LinkedHashSet(historyIndex())
        for (path in listOf("/conversations", "/team")) {
            val listed = runCatching { msgJson.parseToJsonElement(api.get(path)) as? JsonArray }.getOrNull() ?: continue
            for (element in listed) {
                val id = ((element as? JsonObject)?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.content
                if (id != null) ids.add(id)
            }
        }
        // "history" is the conversation id transfers are opened under, so it is never shared as a
        // conversation.
        ids.remove(History.CONVERSATION)
        val own = ownParty
        // At most the last 1000 messages per conversation are sent, out of a local cap of 2000.
        return lock.withLock { ids.flatMap { cid -> historyList(cid).takeLast(History.PER_CONVERSATION).map { History.item(it, own) } } }
    }

    /** Fetch history transferred from this staff member's other devices and merge it into the local history. */
    suspend fun receiveHistory(): List<Message> {
        if (party.kind != "staff") return emptyList()
        if (keys.serverId == null) return emptyList()
        val rows = msgJson.decodeFromString<List<TransferRow>>(api.get("/transfers?device=$deviceId"))
        if (rows.isEmpty()) return emptyList()
        // One refresh of own devices is made; rows whose sender is still unknown are skipped.
        if (rows.any { directory[it.senderDeviceId] == null }) runCatching { myDevices() }
        return withContext(NonCancellable) {
            val received = ArrayList<Message>()
            for (row in rows) {
                val sender = directory[row.senderDeviceId] ?: continue
                // Given "history" as the conversation, so only inners naming that conversation
                // pass the check in openFrom.
                val inner = runCatching { openFrom(History.CONVERSATION, row.senderDeviceId, row.payload, sender) }.getOrNull() ?: continue
                received.addAll(History.items(inner).mapNotNull { History.message(it, ownParty) })
            }
            merge(received)
        }
    }

    // ── History & inspection ──────────────────────────────────────────────────────────────────

    private fun historyList(conversationId: String): MutableList<Message> =
        histories.getOrPut(conversationId) {
            // Unreadable stored history counts as empty, and the next merge into it overwrites it.
            store.get("history:$conversationId")
                ?.let { runCatching { msgJson.decodeFromString<List<Message>>(it) }.getOrNull() }
                ?.toMutableList() ?: ArrayList()
        }

    private fun historyIndex(): List<String> =
        store.get(History.INDEX)?.let { runCatching { msgJson.decodeFromString<List<String>>(it) }.getOrNull() } ?: emptyList()

    private fun indexConversation(conversationId: String) {
        val index = historyIndex()
        if (conversationId !in index) store.set(History.INDEX, msgJson.encodeToString(index + conversationId))
    }

    internal suspend fun remember(m: Message) { merge(listOf(m)) }

    /**
     * Merge-style history: append-only, de-duplicated by message id, persisted per conversation.
     * Returns the messages that were new.
     */
    internal suspend fun merge(ms: List<Message>): List<Message> = lock.withLock {
        val added = ArrayList<Message>()
        for ((cid, batch) in ms.groupBy { it.conversationId }) {
            val h = historyList(cid)
            val ids = h.map { it.id }.toHashSet()
            // ids.add returns false for a repeat, which also drops duplicates within the batch.
            val fresh = batch.filter { ids.add(it.id) }   // keeps only ids not already present
            if (fresh.isEmpty()) continue
            if (h.isEmpty()) indexConversation(cid)
            h.addAll(fresh)
            // sortBy is stable, so messages with equal sentAt keep arrival order.
            if (h.size > 1) h.sortBy { it.sentAt }
            // The oldest by sentAt are dropped first. A dropped id is no longer in the list, so it
            // can be merged again later.
            while (h.size > History.KEEP) h.removeAt(0)
            store.set("history:$cid", msgJson.encodeToString(h))
            added.addAll(fresh)
        }
        added
    }

    /** A copy of the local decrypted log of a conversation. */
    suspend fun history(conversationId: String): List<Message> = lock.withLock { historyList(conversationId).toList() }

    /** Delete this device's record on the server, if it is registered. */
    suspend fun revoke() { keys.serverId?.let { api.delete("/devices/$it") } }

    companion object {

        /** Transport path of a client's own conversation. */
        const val CLIENT_CONVERSATION = "/conversation"

        /** Offer lifecycle constants. */
        const val OFFER_ROTATE_MS = 7L * 86_400_000
        const val OFFER_KEEP_MS = 30L * 86_400_000

        /** Byte-exact registration text — the signature proves possession of the Ed25519 key. */
        fun registrationText(kind: String, id: String, identityKey: String, encKey: String) =
            "qualerex-device-v1|$kind:$id|$identityKey|$encKey"

        /** Byte-exact offer text — the signature proves provenance of a signed offer. */
        fun offerText(o: OfferJson) =
            "qualerex-offer-v1|${o.d}|${o.i}|${o.x}|${o.k ?: ""}|${o.t}"

        /** True if [o] carries a valid signature by [identityKey] (an Ed25519 key). */
        fun verify(o: SignedOffer, identityKey: String): Boolean = runCatching {
            // Malformed keys or signatures count as invalid instead of throwing.
            Ed25519.verify(unb64(identityKey), offerText(o.offer).toByteArray(), unb64(o.sig))
        }.getOrDefault(false)

        /**
         * Open the messenger for [party] over [api], using/creating its device identity. Registers the
         * identity on first run.
         */
        suspend fun open(
            store: MessengerStore,
            api: MessengerTransport,
            party: Party,
            label: String,
            name: String,                                   // display name (inner frames)
            clock: () -> Long = { System.currentTimeMillis() },
            rng: FSRandomSource = FSRandom.secure,
            pathOf: suspend (String) -> String = { CLIENT_CONVERSATION },
        ): Messenger {
            val m = Messenger(store, api, party, name, clock, rng, pathOf)
            // New keys are not saved here; registerOrRotate persists them before registering.
            m.keys = store.get("keys")?.let { msgJson.decodeFromString<Keys>(it) } ?: run {
                Keys(b64(rng.bytes(32)), b64(rng.bytes(32)))
            }
            m.registerOrRotate(label)
            return m
        }
    }
}
