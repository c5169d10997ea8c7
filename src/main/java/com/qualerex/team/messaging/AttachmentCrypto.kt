package com.qualerex.team.messaging

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Per-attachment content encryption with a 256-bit AES-GCM key. The
 *  SHA-256 of the blob is checked BEFORE decryption, so a substituted file
 *  is detected. */
object AttachmentCrypto {

    private val random = SecureRandom()

    class Sealed(val blob: ByteArray, val key: String, val sha256: String)

    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).b64()

    /**
     * @param rawKey/iv random when null.
     * @return Sealed: blob = iv || ciphertext || tag.
     */
    fun encrypt(
        plain: ByteArray,
        rawKey: ByteArray? = null,
        iv: ByteArray? = null,
    ): Sealed {
        // 32 random bytes give an AES-256 key.
        val key = rawKey ?: ByteArray(32).also { random.nextBytes(it) }
        // A key and nonce pair must never encrypt two different plaintexts under GCM.
        val nonce = iv ?: ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        // The nonce is prefixed, so the hash below covers it too.
        val blob = nonce + cipher.doFinal(plain)
        return Sealed(blob, key.b64(), sha256(blob))
    }

    /** @throws AttachmentTampered on hash mismatch or broken ciphertext. */
    fun decrypt(blob: ByteArray, key: String, sha256: String): ByteArray {
        // The hash is compared before the key is parsed or any decryption is tried.
        if (sha256(blob) != sha256) throw AttachmentTampered("the file does not match the message")
        val k = runCatching { key.unb64() }.getOrNull()
        // 12 nonce bytes plus a 16-byte tag is the minimum; an empty plaintext gives exactly 28
        // bytes.
        if (k == null || k.size != 32 || blob.size < 12 + 16) {
            throw AttachmentTampered("malformed attachment")
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(k, "AES"),
                GCMParameterSpec(128, blob, 0, 12),
            )
            cipher.doFinal(blob, 12, blob.size - 12)
        } catch (e: Exception) {
            // Any cipher failure, including a tag mismatch, is reported as tampering.
            throw AttachmentTampered("the file could not be decrypted")
        }
    }

    fun decrypt(blob: ByteArray, a: MsgAttachment): ByteArray = decrypt(blob, a.key, a.sha256)
}
