/*
 * Carries init fields for FSHeader; copy() clones each array so copies share no buffers.
 */
package com.qualerex.team.crypto.pq

/** `INIT` header data. */
class FSInit(
    val offerID: ByteArray,         // 8
    val ephemeral: ByteArray,       // 32
    val kemCiphertext: ByteArray?   // 1088
) {
    fun copy() = FSInit(offerID.copyOf(), ephemeral.copyOf(), kemCiphertext?.copyOf())
}
