/*
 * Gathers the hashing, MAC, AES-GCM and X25519 primitives the PQ layer uses behind one object, on
 * top of the JCA and the Hkdf and X25519 helpers. A new MessageDigest, Mac or Cipher is made on
 * each call, so calls share no state.
 */
package com.qualerex.team.crypto.pq

import com.qualerex.team.crypto.Hkdf
import com.qualerex.team.crypto.X25519
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Primitives of the PQ layer: SHA-256, HMAC-SHA256, HKDF, AES-256-GCM and X25519. */
object FSPrim {
    /**
     * Hashes the parts in order, so sha256(a, b) equals sha256(concat(a, b)).
     */
    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var i = 0
        // Each part is copied at the running offset: parts of 2 and 3 bytes fill out[0..1] and
        // then out[2..4].
        for (p in parts) { p.copyInto(out, i); i += p.size }
        return out
    }

    /** AES-GCM with a 128-bit tag appended to the ciphertext. */
    fun gcmSeal(key: ByteArray, nonce: ByteArray, plain: ByteArray, ad: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, ad).doFinal(plain)

    /** Opens [gcmSeal]'s output; a failed tag check is [FSException.Code.DECRYPT_FAILED]. */
    fun gcmOpen(key: ByteArray, nonce: ByteArray, sealed: ByteArray, ad: ByteArray): ByteArray =
        try { gcm(Cipher.DECRYPT_MODE, key, nonce, ad).doFinal(sealed) } catch (e: java.security.GeneralSecurityException) {
            // Any GeneralSecurityException, including a tag mismatch, becomes DECRYPT_FAILED.
            fsFail(FSException.Code.DECRYPT_FAILED)
        }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, ad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The associated data is set before doFinal. Sealing and opening must use the same ad,
            // or the tag check fails.
            updateAAD(ad)
        }

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray = Hkdf.deriveKey(ikm, salt, info, len)

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray = X25519.sharedSecret(privateKey, publicKey)

    fun x25519Public(privateKey: ByteArray): ByteArray = X25519.publicKey(privateKey)
}
