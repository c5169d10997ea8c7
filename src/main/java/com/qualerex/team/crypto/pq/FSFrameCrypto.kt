package com.qualerex.team.crypto.pq

/** Frame-body AEAD helpers for the PQ suite: AES-GCM body with `info_body` AD. */
object FSFrameCrypto {
    private val BODY_TAG = "tesseract-fs-body-v1".toByteArray(Charsets.UTF_8)

    /** `info_body = tag ‖ sentAt_u64 ‖ from`, with `sentAt` big-endian. */
    fun bodyAD(sentAt: Long, from: ByteArray): ByteArray {
        // Byte i holds bits 56-8i, so sentAt 258 encodes as 00 00 00 00 00 00 01 02.
        val sentAtBytes = ByteArray(8) { i -> (sentAt ushr (56 - i * 8)).toByte() }
        return FSPrim.concat(BODY_TAG, sentAtBytes, from)
    }

    /** `body = nonce ‖ gcm(mk, nonce, plain, info_body)`. */
    fun sealBody(plain: ByteArray, key: ByteArray, sentAt: Long, from: ByteArray,
                 rng: FSRandomSource = FSRandom.secure): ByteArray {
        // A fresh random nonce per seal; GCM must never reuse a nonce under one key.
        val nonce = rng.bytes(12)
        return FSPrim.concat(nonce, FSPrim.gcmSeal(key, nonce, plain, bodyAD(sentAt, from)))
    }

    fun openBody(body: ByteArray, key: ByteArray, sentAt: Long, from: ByteArray): ByteArray {
        // 12-byte nonce plus 16-byte tag at minimum; 32-byte key.
        if (body.size < 28 || key.size != 32) {
            fsFail(FSException.Code.DECRYPT_FAILED)
        }
        // sentAt and from must equal the sealing values, since both are bound into the AD.
        return FSPrim.gcmOpen(
            key,
            body.copyOfRange(0, 12),
            body.copyOfRange(12, body.size),
            bodyAD(sentAt, from)
        )
    }

    /** Part AD = `sha256(body)`. */
    fun partAD(body: ByteArray): ByteArray = FSPrim.sha256(body)
}
