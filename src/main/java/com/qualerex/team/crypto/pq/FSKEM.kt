/*
 * Wraps Bouncy Castle's ML-KEM-768 for the PQ layer. generate draws a 64-byte seed from the random
 * source and returns it with the public key. encapsulate takes a peer's public key and 32 random
 * bytes and gives a ciphertext and a shared secret, and decapsulate rebuilds the private key from
 * the seed to recover that secret. Inputs of the wrong size fail with MALFORMED before Bouncy
 * Castle sees them.
 */
package com.qualerex.team.crypto.pq

import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/** ML-KEM-768 (FIPS 203), via Bouncy Castle. A private key is kept as its 64-byte seed. */
object FSKEM {
    const val PUBLIC_KEY_SIZE = 1184
    const val CIPHERTEXT_SIZE = 1088
    private val PARAMS = MLKEMParameters.ml_kem_768

    /** The KEM ships with the bundled Bouncy Castle. */
    val available: Boolean = true

    class KeyPair(val seed: ByteArray, val publicKey: ByteArray)
    class Encapsulated(val ciphertext: ByteArray, val secret: ByteArray)

    fun generate(rng: FSRandomSource = FSRandom.secure): KeyPair {
        val key = MLKEMPrivateKeyParameters(PARAMS, rng.bytes(64))
        return KeyPair(key.seed, key.publicKey)
    }

    fun encapsulate(publicKey: ByteArray, rng: FSRandomSource = FSRandom.secure): Encapsulated {
        if (publicKey.size != PUBLIC_KEY_SIZE) fsFail(FSException.Code.MALFORMED)
        // The 32 bytes are the encapsulation randomness; they are drawn from rng, so a fixed
        // source gives a repeatable result.
        val e = MLKEMGenerator(null).internalGenerateEncapsulated(MLKEMPublicKeyParameters(PARAMS, publicKey), rng.bytes(32))
        return Encapsulated(e.encapsulation, e.secret)
    }

    fun decapsulate(ciphertext: ByteArray, seed: ByteArray): ByteArray {
        if (ciphertext.size != CIPHERTEXT_SIZE) fsFail(FSException.Code.MALFORMED)
        return MLKEMExtractor(MLKEMPrivateKeyParameters(PARAMS, seed)).extractSecret(ciphertext)
    }
}
