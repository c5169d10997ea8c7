package com.qualerex.team.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HKDF-SHA256 key derivation (RFC 5869), via the JCA `HmacSHA256`.
 */
object Hkdf {

    private const val HASH_LEN = 32 // SHA-256 output size
    private const val HMAC_ALG = "HmacSHA256"

    /**
     * Derives [outLen] bytes of key material from input key material [ikm], with [salt]
     * (empty is treated as a zero-filled salt of hash length) and context [info].
     */
    fun deriveKey(ikm: ByteArray, salt: ByteArray, info: ByteArray, outLen: Int): ByteArray {
        // At most 255 blocks, because the block counter is a single byte: 255 × 32 = 8160 bytes.
        require(outLen in 1..255 * HASH_LEN) { "hkdf outLen out of range" }

        // An empty salt is replaced by a zero-filled salt of one hash length. Pass a
        // consistent salt value across both sides so the keys match.
        val actualSalt = if (salt.isEmpty()) ByteArray(HASH_LEN) else salt

        // Extract step: PRK = HMAC-SHA256(salt, ikm).
        val prk = hmacSha256(actualSalt, ikm)

        // Expand step.
        val blocks = (outLen + HASH_LEN - 1) / HASH_LEN
        val okm = ByteArray(outLen)
        // T(0) is empty, so the first block hashes only info and the counter 1.
        var t = ByteArray(0)
        var done = 0
        for (i in 1..blocks) {
            val input = ByteArray(t.size + info.size + 1)
            System.arraycopy(t, 0, input, 0, t.size)
            System.arraycopy(info, 0, input, t.size, info.size)
            input[input.size - 1] = i.toByte()
            t = hmacSha256(prk, input)
            // The last block is truncated: outLen 40 gives 2 blocks, taking 32 then 8 bytes.
            val take = minOf(HASH_LEN, outLen - done)
            System.arraycopy(t, 0, okm, done, take)
            done += take
        }
        return okm
    }

    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance(HMAC_ALG)
        mac.init(SecretKeySpec(key, HMAC_ALG))
        return mac.doFinal(data)
    }
}
