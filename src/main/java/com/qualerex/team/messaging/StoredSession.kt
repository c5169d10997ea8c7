/*
 * Converts a RatchetSession to and from a form that kotlinx.serialization can store. of() turns
 * each byte field into a string with b64, and toSession() turns it back with unb64. The peer,
 * counters, flags and timestamps are copied across unchanged. Skipped entries and any pending init
 * are converted the same way, field by field.
 */
package com.qualerex.team.messaging

import com.qualerex.team.crypto.pq.FSInit
import com.qualerex.team.crypto.pq.RatchetSession
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and skipped defaults to an empty list, so stored data that lacks
 * them still decodes. dhs holds the value taken from dhsPrivate.
 */
@Serializable
data class StoredSession(
    val sid: String,
    val peer: String,
    val peerDevice: String,
    val ad: String,
    val pq: Boolean,
    val initiator: Boolean,
    val rk: String,
    val dhs: String,
    val dhr: String? = null,
    val kemSeed: String? = null,
    val kemPublic: String? = null,
    val kemCiphertext: String? = null,
    val cks: String? = null,
    val ckr: String? = null,
    val ns: Long,
    val nr: Long,
    val pn: Long,
    val skipped: List<StoredSkipped> = emptyList(),
    val pendingInit: StoredInit? = null,
    val confirmed: Boolean,
    val created: Long,
    val lastUsed: Long,
) {

    /**
     * The skipped entries go into a new mutable list, so the rebuilt session can add or remove
     * entries without changing this stored object.
     */
    fun toSession(): RatchetSession = RatchetSession(
            sid = sid.unb64(), peer = peer, peerDevice = peerDevice.unb64(),
            ad = ad.unb64(), pq = pq, initiator = initiator,
            rk = rk.unb64(), dhsPrivate = dhs.unb64(), dhr = dhr?.unb64(),
            kemSeed = kemSeed?.unb64(), kemPublic = kemPublic?.unb64(),
            kemCiphertext = kemCiphertext?.unb64(),
            cks = cks?.unb64(), ckr = ckr?.unb64(),
            ns = ns, nr = nr, pn = pn,
            skipped = skipped.map {
                // Skipped is built by position as dh, n, mk, at, the same order in which of()
                // writes StoredSkipped; reordering either side would mix up the fields.
                RatchetSession.Skipped(it.dh.unb64(), it.n, it.mk.unb64(), it.at)
            }.toMutableList(),
            pendingInit = pendingInit?.let { p ->
                FSInit(
                    p.i.unb64(), p.e.unb64(),
                    p.k?.unb64(),
                )
            },
            confirmed = confirmed,
            created = created, lastUsed = lastUsed,
        )

    companion object {
        // A pending init is written by position as offerID, ephemeral, kemCiphertext, and
        // toSession() reads these back as i, e, k into FSInit. A null kemCiphertext stays null in
        // both directions.
        fun of(s: RatchetSession): StoredSession = StoredSession(
                sid = s.sid.b64(), peer = s.peer,
                peerDevice = s.peerDevice.b64(),
                ad = s.ad.b64(), pq = s.pq,
                initiator = s.initiator,
                rk = s.rk.b64(), dhs = s.dhsPrivate.b64(),
                dhr = s.dhr?.b64(),
                kemSeed = s.kemSeed?.b64(),
                kemPublic = s.kemPublic?.b64(),
                kemCiphertext = s.kemCiphertext?.b64(),
                cks = s.cks?.b64(), ckr = s.ckr?.b64(),
                ns = s.ns, nr = s.nr, pn = s.pn,
                skipped = s.skipped.map {
                    // The message keys in mk are stored here as strings alongside the chain and
                    // root keys.
                    StoredSkipped(it.dh.b64(), it.n, it.mk.b64(), it.at)
                },
                pendingInit = s.pendingInit?.let { p ->
                    StoredInit(
                        p.offerID.b64(), p.ephemeral.b64(),
                        p.kemCiphertext?.b64(),
                    )
                },
                confirmed = s.confirmed,
                created = s.created, lastUsed = s.lastUsed,
            )
    }
}
