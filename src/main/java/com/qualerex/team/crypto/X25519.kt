package com.qualerex.team.crypto

import java.security.SecureRandom

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * X25519 Diffie-Hellman key agreement (RFC 7748), via Bouncy Castle.
 *
 * Key sizes: private/public keys are 32 bytes.
 */
object X25519 {

    /**
     * Generates a new X25519 key pair.
     * @return a [Pair] of `(privateKey, publicKey)`, each 32 bytes.
     */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        // Each call draws a new private key from a fresh SecureRandom.
        val params = X25519PrivateKeyParameters(SecureRandom())
        val publicParams = params.generatePublicKey()
        return Pair(params.encoded, publicParams.encoded)
    }

    /**
     * Computes the X25519 shared secret from our private key and the peer's public key.
     *
     * @return the 32-byte shared secret.
     */
    fun sharedSecret(ourPrivateKey: ByteArray, theirPublicKey: ByteArray): ByteArray {
        // Wrong lengths throw IllegalArgumentException here, unlike Ed25519.verify, which returns
        // false.
        require(ourPrivateKey.size == 32) { "X25519 private key must be 32 bytes" }
        require(theirPublicKey.size == 32) { "X25519 public key must be 32 bytes" }

        // Both constructors read 32 bytes from offset 0, which the checks above guarantee are
        // present.
        val priv = X25519PrivateKeyParameters(ourPrivateKey, 0)
        val pub = X25519PublicKeyParameters(theirPublicKey, 0)

        val agreement = X25519Agreement()
        // init must come before calculateAgreement; this agreement object serves only this one
        // computation.
        agreement.init(priv)

        val sharedSecret = ByteArray(agreement.agreementSize) // 32 bytes
        agreement.calculateAgreement(pub, sharedSecret, 0)
        return sharedSecret
    }

    /** Returns the X25519 public key for a private key. */
    fun publicKey(fromPrivate: ByteArray): ByteArray {
        require(fromPrivate.size == 32) { "X25519 private key must be 32 bytes" }
        return X25519PrivateKeyParameters(fromPrivate, 0).generatePublicKey().encoded
    }
}
