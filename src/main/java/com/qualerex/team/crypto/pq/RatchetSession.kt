/*
 * Implements a two-party double-ratchet session: the companion's initiate and respond build
 * matching sessions from three X25519 agreements plus an optional KEM secret, then encrypt and
 * decrypt move the sending and receiving chains forward. Each message key comes from kdfCK on a
 * chain key, and new chains come from kdfRK on the root key whenever a header carries a new peer
 * DH key. decrypt runs all changes on a deep copy and writes them back through assign only after
 * the AEAD opens, so a failed message leaves the session unchanged. Keys for messages that arrive
 * out of order are kept in skipped until used, pruned or trimmed.
 */
package com.qualerex.team.crypto.pq

/**
 * Double-ratchet session state with an optional ML-KEM-768 layer.
 *
 * Key schedule: RK is advanced with HKDF over the DH output (plus the KEM secret
 * in PQ mode); CK is advanced with HMAC-SHA-256; each message key is expanded with
 * HKDF into an AES-GCM key and nonce. The AEAD binds [ad] || header || extra AD.
 *
 * Not thread-safe: state is mutated in place, so calls on one session must not overlap.
 */
class RatchetSession(
    val sid: ByteArray,
    val peer: String,
    val peerDevice: ByteArray,
    val ad: ByteArray,
    val pq: Boolean,
    val initiator: Boolean,
    var rk: ByteArray,
    var dhsPrivate: ByteArray,
    var dhr: ByteArray?,
    var kemSeed: ByteArray? = null,
    var kemPublic: ByteArray? = null,
    var kemCiphertext: ByteArray? = null,
    var cks: ByteArray? = null,
    var ckr: ByteArray? = null,
    var ns: Long = 0,
    var nr: Long = 0,
    var pn: Long = 0,
    val skipped: MutableList<Skipped> = mutableListOf(),
    var pendingInit: FSInit? = null,
    var confirmed: Boolean = false,
    val created: Long,
    var lastUsed: Long,
) {
    /**
     * One stored key for a message that has not arrived yet, found by the peer DH key of its chain
     * (dh) and its index (n); at is the time it was stored, which prune compares against
     * SKIPPED_LIFETIME_MS.
     */
    class Skipped(val dh: ByteArray, val n: Long, val mk: ByteArray, val at: Long)
    /**
     * Output of encrypt: the encoded header, which the caller must send unchanged because it is
     * part of the AEAD associated data, and the AEAD output.
     */
    class Sealed(val header: ByteArray, val ciphertext: ByteArray)

    /** Deep copy (independent ByteArrays, list + nested skipped entries). */
    fun copy(): RatchetSession = RatchetSession(
        sid = sid.copyOf(),
        peer = peer,
        peerDevice = peerDevice.copyOf(),
        ad = ad.copyOf(),
        pq = pq,
        initiator = initiator,
        rk = rk.copyOf(),
        dhsPrivate = dhsPrivate.copyOf(),
        dhr = dhr?.copyOf(),
        kemSeed = kemSeed?.copyOf(),
        kemPublic = kemPublic?.copyOf(),
        kemCiphertext = kemCiphertext?.copyOf(),
        cks = cks?.copyOf(),
        ckr = ckr?.copyOf(),
        ns = ns,
        nr = nr,
        pn = pn,
        skipped = skipped.map { Skipped(it.dh.copyOf(), it.n, it.mk.copyOf(), it.at) }.toMutableList(),
        pendingInit = pendingInit?.copy(),
        confirmed = confirmed,
        created = created,
        lastUsed = lastUsed,
    )

    /**
     * Takes every mutable field from the working copy made in decrypt; sid, peer, peerDevice, ad,
     * pq, initiator and created are never changed after construction, so they are not copied back.
     */
    private fun assign(s: RatchetSession) {
        rk = s.rk; dhsPrivate = s.dhsPrivate; dhr = s.dhr
        kemSeed = s.kemSeed; kemPublic = s.kemPublic; kemCiphertext = s.kemCiphertext
        cks = s.cks; ckr = s.ckr; ns = s.ns; nr = s.nr; pn = s.pn
        skipped.clear(); skipped.addAll(s.skipped)
        pendingInit = s.pendingInit; confirmed = s.confirmed; lastUsed = s.lastUsed
    }

    /**
     * Encrypt one message with the next sending-chain key; the AEAD is bound to
     * [ad] || header || [extraAD].
     */
    fun encrypt(
        plaintext: ByteArray,
        extraAD: ByteArray = byteArrayOf(),
        nowMs: Long = System.currentTimeMillis(),
    ): Sealed {
        // A responder has no sending chain until its first decrypt runs dhRatchet, so it cannot
        // send first.
        val cks = this.cks ?: fsFail(FSException.Code.NO_SENDING_CHAIN)
        val kdf = kdfCK(cks)
        // The header carries the public key of the current DH private key, the message index and
        // the previous chain length, plus the KEM fields in PQ mode and the init data until
        // received clears it.
        val header = FSHeader(
            sid = sid,
            dh = FSPrim.x25519Public(dhsPrivate),
            n = ns,
            pn = pn,
            kem = if (pq) kemPublic else null,
            kemCiphertext = if (pq) kemCiphertext else null,
            initData = pendingInit,
        ).encoded()
        // The chain key and counter move forward only after seal returns, so an exception here
        // leaves the sending state unchanged.
        val sealed = seal(plaintext, kdf.second,
            FSPrim.concat(ad, header, extraAD))
        this.cks = kdf.first
        ns += 1
        lastUsed = nowMs
        return Sealed(header, sealed)
    }

    /** Decrypt one message; handles skipped keys and DH ratchet steps transactionally. */
    fun decrypt(
        header: ByteArray, ciphertext: ByteArray, extraAD: ByteArray = byteArrayOf(),
        nowMs: Long = System.currentTimeMillis(),
        rng: FSRandomSource = FSRandom.secure,
    ): ByteArray {
        // The session ID is checked before any state is copied or changed.
        val h = FSHeader.decode(header)
        if (!h.sid.contentEquals(sid)) fsFail(FSException.Code.WRONG_SESSION)
        // All later steps, prune included, change only this copy; if open throws, the live session
        // is left as it was.
        val s = copy()
        s.prune(nowMs)
        val aad = FSPrim.concat(ad, header, extraAD)
        // A stored key matches only when both the chain's DH key and the index are equal.
        val skippedIdx = s.skipped.indexOfFirst { it.dh.contentEquals(h.dh) && it.n == h.n }
        if (skippedIdx >= 0) {
            val pt = open(ciphertext, s.skipped[skippedIdx].mk, aad)
            s.skipped.removeAt(skippedIdx)
            s.received(nowMs)
            assign(s) // commit session state (reflects prune + consumed skip)
            return pt
        }
        // A null dhr is the responder's state before its first message, so the first decrypt
        // always runs a DH ratchet.
        val currentDh = s.dhr
        if (currentDh == null || !h.dh.contentEquals(currentDh)) {
            s.skip(h.pn, nowMs)               // stash old-chain keys
            s.dhRatchet(h, rng)                 // open the new receive chain
        }
        // Example: with nr = 3 and h.n = 6, keys 3, 4 and 5 are stored and the key for 6 is
        // derived next.
        s.skip(h.n, nowMs)
        val ckr = s.ckr ?: fsFail(FSException.Code.DECRYPT_FAILED)
        val kdf = kdfCK(ckr)
        val pt = open(ciphertext, kdf.second, aad)
        s.ckr = kdf.first
        s.nr += 1
        s.received(nowMs)
        assign(s)
        return pt
    }

    /**
     * Once any message from the peer decrypts, the init data is no longer put into outgoing
     * headers.
     */
    private fun received(nowMs: Long) { confirmed = true; pendingInit = null; lastUsed = nowMs }

    /**
     * Advances the receiving chain up to index untilN, storing each skipped message key; it does
     * nothing when there is no receiving chain yet.
     */
    private fun skip(untilN: Long, nowMs: Long) {
        var chainKey = ckr ?: return
        // An index below the current position means there is nothing to skip.
        if (untilN < nr) return
        // Example: nr = 10 and untilN = 1011 gives a gap of 1001, which is more than
        // MAX_SKIP_PER_STEP, so the call fails.
        if (untilN - nr > MAX_SKIP_PER_STEP) fsFail(FSException.Code.TOO_MANY_SKIPPED)
        while (nr < untilN) {
            val kdf = kdfCK(chainKey)
            chainKey = kdf.first
            // Each stored key is tagged with the chain's DH key so that the lookup in decrypt can
            // find it.
            skipped.add(Skipped(dhr ?: byteArrayOf(), nr, kdf.second, nowMs))
            nr += 1
        }
        this.ckr = chainKey
        // Entries are appended in order, so trimming the front drops the oldest ones; with 2005
        // stored, the first 5 are removed.
        if (skipped.size > MAX_SKIPPED_STORED) skipped.subList(0, skipped.size - MAX_SKIPPED_STORED).clear()
    }

    /**
     * In PQ mode the peer's ciphertext is opened with the seed whose public key the peer
     * encapsulated to, and a fresh ciphertext is made to the peer's newly sent KEM key.
     */
    private fun dhRatchet(h: FSHeader, rng: FSRandomSource) {
        // PQ: decapsulate under the OLD seed, then self-rotate and bind both layers.
        var sendKem: ByteArray? = null
        var receiveKem: ByteArray? = null
        if (pq) {
            val ct = h.kemCiphertext; val peerKem = h.kem; val seed = kemSeed
            if (ct == null || peerKem == null || seed == null) fsFail(FSException.Code.PQ_REQUIRED)
            receiveKem = FSKEM.decapsulate(ct, seed)
            val fresh = FSKEM.generate(rng)
            val encap = FSKEM.encapsulate(peerKem, rng)
            kemSeed = fresh.seed; kemPublic = fresh.publicKey
            kemCiphertext = encap.ciphertext; sendKem = encap.secret
        }
        // pn keeps the length of the chain that just ended, so the peer can store the keys it has
        // not received yet.
        pn = ns; ns = 0; nr = 0
        dhr = h.dh
        // The receiving chain uses the old DH private key, which matches the key the peer combined
        // with its new DH key; replacing dhsPrivate before this step would make the two sides
        // derive different chains.
        val k1 = kdfRK(rk, FSPrim.dh(dhsPrivate, h.dh), receiveKem)
        rk = k1.first; ckr = k1.second
        dhsPrivate = rng.bytes(32)
        // The new sending chain combines a fresh DH key with the peer's key and the new KEM
        // secret.
        val k2 = kdfRK(rk, FSPrim.dh(dhsPrivate, h.dh), sendKem)
        rk = k2.first; cks = k2.second
    }

    /** Drop skipped keys older than [SKIPPED_LIFETIME_MS]. */
    fun prune(nowMs: Long) { skipped.removeAll { nowMs - it.at > SKIPPED_LIFETIME_MS } }

    /**
     * Holds the limits and the shared derivations used by both session builders and by the
     * ratchet.
     */
    companion object {
        /** Two weeks. Bounds how long keys of late/lost messages are kept. */
        const val SKIPPED_LIFETIME_MS = 14L * 24 * 3600 * 1000
        /** Max cached skipped keys per session. */
        const val MAX_SKIPPED_STORED = 2000
        /** Max message keys skipped in one chain step. */
        const val MAX_SKIP_PER_STEP = 1000L

        /**
         * Chosen by setupSecret according to whether a KEM secret is present; the two sides must
         * pick the same string.
         */
        const val INFO_CLASSICAL = "Tesseract_X3DH_X25519_SHA-256"
        const val INFO_PQ = "Tesseract_PQXDH_X25519_SHA-256_ML-KEM-768"

        /** 3-DH (+ optional PQ) setup secret bound to [ad]. */
        internal fun setupSecret(
            dh1: ByteArray, dh2: ByteArray, dh3: ByteArray,
            kem: ByteArray?, ad: ByteArray,
        ): ByteArray {
            // A 32-byte block of 0xFF is placed before the DH outputs in the key material.
            val f = ByteArray(32) { 0xFF.toByte() }
            val (ikm, info) = if (kem != null) {
                FSPrim.concat(f, dh1, dh2, dh3, kem) to INFO_PQ
            } else {
                FSPrim.concat(f, dh1, dh2, dh3) to INFO_CLASSICAL
            }
            // The info string is followed by ad, so the secret depends on both identities and both
            // devices.
            return FSPrim.hkdf(ikm, ByteArray(32), FSPrim.concat(info.toByteArray(Charsets.UTF_8), ad), 32)
        }

        /** AD binds identities and devices in fixed order (initiator first). */
        fun associatedData(
            initiatorIdentity: ByteArray, initiatorDevice: ByteArray,
            responderIdentity: ByteArray, responderDevice: ByteArray,
        ): ByteArray = FSPrim.concat(
            "tesseract-fs-ad-v1".toByteArray(Charsets.UTF_8),
            initiatorIdentity, initiatorDevice, responderIdentity, responderDevice,
        )

        /** sid = SHA-256(tag || ephemeral)[0..8]. */
        fun sessionID(ephemeral: ByteArray): ByteArray =
            FSPrim.sha256("tesseract-fs-sid-v1".toByteArray(Charsets.UTF_8), ephemeral)
                .copyOf(8)

        /** Initiator: build a session from a peer offer. */
        fun initiate(
            identityPrivate: ByteArray,
            device: ByteArray,
            peer: String,
            peerIdentity: ByteArray,
            offer: FSOffer,
            nowMs: Long = System.currentTimeMillis(),
            rng: FSRandomSource = FSRandom.secure,
        ): RatchetSession {
            // The offer must be well formed and the peer identity key must be 32 bytes.
            if (!(offer.isWellFormed && peerIdentity.size == 32)) fsFail(FSException.Code.MALFORMED)
            val ekPriv = rng.bytes(32)
            // The respond builder computes the same three values with the roles swapped, for
            // example dh1 there is the offer private key with this side's identity key.
            val dh1 = FSPrim.dh(identityPrivate, offer.x)
            val dh2 = FSPrim.dh(ekPriv, peerIdentity)
            val dh3 = FSPrim.dh(ekPriv, offer.x)
            // KEM is used only when the offer includes a KEM key and FSKEM reports it is
            // available.
            val useKem = offer.kem != null && FSKEM.available
            // This first encapsulation feeds the setup secret; its ciphertext goes to the peer in
            // pendingInit.
            val encap = if (useKem) FSKEM.encapsulate(offer.kem!!, rng) else null
            val ad = associatedData(
                FSPrim.x25519Public(identityPrivate), device, peerIdentity, offer.device)
            // ad lists the initiator first; respond builds it in the same order so both sides get
            // identical bytes.
            val rk = setupSecret(dh1, dh2, dh3, encap?.secret, ad)
            // Double initial ratchet: skip the initial-SK "send" chain.
            val initLocalPub = FSPrim.x25519Public(ekPriv)
            // dhr is the offer key, and the responder starts with that offer's private key as its
            // DH key, so both sides agree on the first chain.
            val s = RatchetSession(
                sid = sessionID(initLocalPub),
                peer = peer,
                peerDevice = offer.device.copyOf(),
                ad = ad,
                pq = useKem,
                initiator = true,
                rk = rk,
                dhsPrivate = rng.bytes(32),
                dhr = offer.x.copyOf(),
                created = nowMs,
                lastUsed = nowMs,
            )
            var sendKem: ByteArray? = null
            if (useKem) {
                val s1 = FSKEM.generate(rng)
                s.kemSeed = s1.seed; s.kemPublic = s1.publicKey
                // This second encapsulation belongs to the first ratchet step; its ciphertext
                // travels in the header, and the responder opens it with the offer seed in
                // dhRatchet.
                val e2 = FSKEM.encapsulate(offer.kem!!, rng)
                s.kemCiphertext = e2.ciphertext
                sendKem = e2.secret
            }
            // This sending chain matches the receiving chain the responder builds in its first
            // dhRatchet from the offer private key and this new DH public key.
            val k = kdfRK(s.rk, FSPrim.dh(s.dhsPrivate, offer.x), sendKem)
            s.rk = k.first; s.cks = k.second
            // Piggyback init data; keep resending until the peer proves receipt.
            s.pendingInit = FSInit(
                offerID = offer.id.copyOf(),
                ephemeral = initLocalPub,
                kemCiphertext = encap?.ciphertext,
            )
            return s
        }

        /** Responder: build a session from the header's init data and the matching local offer. */
        fun respond(
            identityPrivate: ByteArray,
            device: ByteArray,
            peer: String,
            peerIdentity: ByteArray,
            peerDevice: ByteArray,
            local: FSLocalOffer,
            header: FSHeader,
            nowMs: Long = System.currentTimeMillis(),
        ): RatchetSession {
            val initData = header.initData
            // Fails when the init data is absent, names a different offer, has wrong key sizes, or
            // gives an ephemeral key whose session ID does not match the header.
            if (initData == null
                || !initData.offerID.contentEquals(local.offer.id)
                || peerIdentity.size != 32 || peerDevice.size != FSDeviceID.SIZE
                || !header.sid.contentEquals(sessionID(initData.ephemeral))
            ) fsFail(FSException.Code.MALFORMED)
            val dh1 = FSPrim.dh(local.xPrivate, peerIdentity)
            val dh2 = FSPrim.dh(identityPrivate, initData.ephemeral)
            val dh3 = FSPrim.dh(local.xPrivate, initData.ephemeral)
            // Null in classical mode; a PQ init without a local KEM seed fails with PQ_REQUIRED.
            val ikm = initData.kemCiphertext?.let { ct ->
                val seed = local.kemSeed ?: fsFail(FSException.Code.PQ_REQUIRED)
                FSKEM.decapsulate(ct, seed)
            }
            val ad = associatedData(
                peerIdentity, peerDevice, FSPrim.x25519Public(identityPrivate), device)
            val rk = setupSecret(dh1, dh2, dh3, ikm, ad)
            // No sending chain is set, so this session can only decrypt until its first dhRatchet.
            val s = RatchetSession(
                sid = header.sid.copyOf(),
                peer = peer,
                peerDevice = peerDevice.copyOf(),
                ad = ad,
                pq = initData.kemCiphertext != null,
                initiator = false,
                rk = rk,
                dhsPrivate = local.xPrivate.copyOf(),
                dhr = null,
                created = nowMs,
                lastUsed = nowMs,
            )
            // pq mode here follows only whether the initiator sent a KEM ciphertext.
            if (initData.kemCiphertext != null) {
                // First PQ leg uses our existing offer KEM key.
                s.kemSeed = local.kemSeed?.copyOf()
                s.kemPublic = local.offer.kem?.copyOf()
            }
            return s
        }

        // MARK: - Ratchet KDFs

        fun kdfRK(rk: ByteArray, dh: ByteArray, kem: ByteArray?): Pair<ByteArray, ByteArray> {
            // The old root key is the HKDF salt; the 64 output bytes become the new root key
            // (first 32) and a chain key (last 32).
            val input = if (kem != null) FSPrim.concat(dh, kem) else dh
            val out = FSPrim.hkdf(
                input, rk, "tesseract-fs-rk-v1".toByteArray(Charsets.UTF_8), 64)
            return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
        }

        /**
         * Returns the next chain key first and the message key second; the two differ only in the
         * one-byte HMAC input.
         */
        fun kdfCK(ck: ByteArray): Pair<ByteArray, ByteArray> {
            val mk = FSPrim.hmac(ck, byteArrayOf(0x01))
            val nextCK = FSPrim.hmac(ck, byteArrayOf(0x02))
            return nextCK to mk
        }

        /**
         * The 44 bytes split into a 32-byte AES key and a 12-byte GCM nonce.
         */
        private fun messageKey(mk: ByteArray): Pair<ByteArray, ByteArray> {
            val out = FSPrim.hkdf(
                mk, ByteArray(32), "tesseract-fs-mk-v1".toByteArray(Charsets.UTF_8), 44)
            return out.copyOfRange(0, 32) to out.copyOfRange(32, 44)
        }

        fun seal(pt: ByteArray, mk: ByteArray, ad: ByteArray): ByteArray {
            val (key, nonce) = messageKey(mk)
            return FSPrim.gcmSeal(key, nonce, pt, ad)
        }

        fun open(ct: ByteArray, mk: ByteArray, ad: ByteArray): ByteArray {
            // Shorter than a GCM tag cannot be valid.
            if (ct.size < 16) fsFail(FSException.Code.DECRYPT_FAILED)
            val (key, nonce) = messageKey(mk)
            return FSPrim.gcmOpen(key, nonce, ct, ad)
        }
    }
}
