package com.qualerex.team.messaging

import com.qualerex.team.crypto.pq.FSDeviceID
import com.qualerex.team.crypto.pq.FSException
import com.qualerex.team.crypto.pq.FSFrameCrypto
import com.qualerex.team.crypto.pq.FSRandom
import com.qualerex.team.crypto.pq.FSRandomSource
import com.qualerex.team.crypto.pq.RatchetSession

/**
 * Multi-recipient fan-out frame.
 *
 * The message is sealed ONCE under a random body key K; each recipient's ratchet
 * session wraps only K, so adding a recipient = wrapping K again (same body).
 * Parts travel beside the body and are bound to it through the part AD.
 */
class FSFrame(
    val version: Int,
    val from: ByteArray,
    /** Sealed body shared by all recipients. */
    val body: ByteArray,
    val parts: List<FSPart>,
) {
    /**
     * With only set, the JSON carries just parts[only]; an out-of-range index throws.
     */
    fun toJson(only: Int? = null): FrameJson =
        FrameJson(
            version,
            b64(from),
            b64(body),
            (if (only != null) listOf(parts[only]) else parts).map {
                PartJson(b64(it.to), b64(it.header), b64(it.wrapped))
            },
        )

    companion object {
        const val VERSION = 1

        /** Rebuild a frame from its JSON. */
        fun of(j: FrameJson): FSFrame =
            FSFrame(j.v, unb64(j.f), unb64(j.c), j.p.map { FSPart(unb64(it.t), unb64(it.h), unb64(it.w)) })

        /**
         * Seal → fan out. One body key, N parts. [recipients] = list of
         * `Pair(deviceId, liveRatchetSession)`.
         */
        fun seal(
            inner: ByteArray,
            sentAt: Long,
            from: ByteArray,
            recipients: List<Pair<ByteArray, RatchetSession>>,
            nowMs: Long = System.currentTimeMillis(),
            rng: FSRandomSource = FSRandom.secure,
        ): FSFrame {
            // Rejects a sender id that is not 8 bytes before any key is drawn.
            if (from.size != FSDeviceID.SIZE) throw FSException(FSException.Code.MALFORMED)
            val key = rng.bytes(32)
            val body = FSFrameCrypto.sealBody(inner, key, sentAt, from, rng)
            // The part AD is computed from the sealed body, so a wrapped key only unwraps
            // alongside this exact body.
            val ad = FSFrameCrypto.partAD(body)
            val parts = recipients.map { (deviceId, session) ->
                val wrapped = session.encrypt(key, ad, nowMs)
                FSPart(to = deviceId.copyOf(), header = wrapped.header, wrapped = wrapped.ciphertext)
            }
            // Clear the body key only after every recipient has wrapped it.
            key.fill(0)
            return FSFrame(VERSION, from.copyOf(), body, parts)
        }

        /**
         * Open the part addressed to this device and advance its session. The session is
         * copied first, so the caller's session is left untouched if opening fails.
         */
        fun open(
            frame: FSFrame,
            part: FSPart,
            session: RatchetSession,
            sentAt: Long,
            nowMs: Long = System.currentTimeMillis(),
            rng: FSRandomSource = FSRandom.secure,
        ): Pair<ByteArray, RatchetSession> {
            if (frame.version != VERSION) throw FSException(FSException.Code.MALFORMED)
            // Decrypt on a copy: a throw leaves the caller's session as it was, and the caller
            // must keep the returned session.
            val next = session.copy()
            val key = next.decrypt(part.header, part.wrapped, FSFrameCrypto.partAD(frame.body), nowMs, rng)
            // The body key is always 32 bytes, matching seal.
            if (key.size != 32) throw FSException(FSException.Code.DECRYPT_FAILED)
            val inner = FSFrameCrypto.openBody(frame.body, key, sentAt, frame.from)
            return inner to next
        }
    }
}
