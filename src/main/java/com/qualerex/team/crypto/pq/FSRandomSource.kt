package com.qualerex.team.crypto.pq

/** Source of the random bytes the PQ layer draws (keys, nonces, ids). */
interface FSRandomSource {
    fun bytes(n: Int): ByteArray
}
