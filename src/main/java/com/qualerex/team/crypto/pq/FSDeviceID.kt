/*
 * Gives each device a fixed-size short id derived from its public key.
 */
package com.qualerex.team.crypto.pq

/** Device id: `deviceID = SHA-256(tag ‖ devicePublicKey)[..8]`. */
object FSDeviceID {
    private val TAG = "tesseract-fs-device-v1".toByteArray(Charsets.UTF_8)
    const val SIZE = 8

    fun id(devicePublicKey: ByteArray): ByteArray =
        FSPrim.sha256(TAG, devicePublicKey).copyOf(SIZE)
}
