package com.qualerex.team.crypto

import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 signatures (RFC 8032), via Bouncy Castle.
 *
 * Key sizes: private 32 bytes, public 32 bytes, signature 64 bytes.
 */
object Ed25519 {

    /** Generates a new Ed25519 key pair. Returns `(privateKey, publicKey)`. */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val params = Ed25519PrivateKeyParameters(SecureRandom())
        return Pair(params.encoded, params.generatePublicKey().encoded)
    }

    /**
     * Signs [message] with [privateKey] (32 bytes). Returns a 64-byte signature. The entire
     * [message] is signed (Ed25519 hashes internally).
     */
    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        require(privateKey.size == 32) { "Ed25519 private key must be 32 bytes" }
        // A new signer per call carries no buffered message or key state between calls.
        val signer = Ed25519Signer()
        // The size check above is needed because this constructor reads exactly 32 bytes from
        // offset 0.
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /**
     * Verifies a 64-byte Ed25519 signature. Returns false for a public key that is not 32 bytes
     * or a signature that is not 64 bytes; the caller must check the result.
     */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Bad lengths report false instead of throwing, since the key constructor reads 32 bytes
        // and would fail on a shorter array.
        if (publicKey.size != 32 || signature.size != 64) return false
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(message, 0, message.size)
        return verifier.verifySignature(signature)
    }

    /** Derives the Ed25519 public key for a private key. */
    fun publicKey(fromPrivate: ByteArray): ByteArray {
        require(fromPrivate.size == 32) { "Ed25519 private key must be 32 bytes" }
        return Ed25519PrivateKeyParameters(fromPrivate, 0).generatePublicKey().encoded
    }
}
