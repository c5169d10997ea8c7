package com.qualerex.team.crypto.pq

/** This device's side of an [FSOffer]: the offer and the secrets that answer it. */
class FSLocalOffer(
    val offer: FSOffer,
    val xPrivate: ByteArray,
    val kemSeed: ByteArray?,
) {
    companion object {
        /** A fresh offer for [device], with an ML-KEM key when the KEM is available. */
        fun mint(device: ByteArray, now: Long, rng: FSRandomSource = FSRandom.secure): FSLocalOffer {
            val xPrivate = rng.bytes(32)
            val kem = if (FSKEM.available) FSKEM.generate(rng) else null
            val offer = FSOffer(device.copyOf(), rng.bytes(8), FSPrim.x25519Public(xPrivate), kem?.publicKey, now)
            return FSLocalOffer(offer, xPrivate, kem?.seed)
        }
    }
}
