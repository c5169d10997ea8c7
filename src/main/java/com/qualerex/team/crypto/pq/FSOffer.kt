package com.qualerex.team.crypto.pq

/** A published offer: the device it belongs to, its id, an X25519 key and an optional ML-KEM-768 key. */
class FSOffer(
    val device: ByteArray,  // 8
    val id: ByteArray,      // 8
    val x: ByteArray,       // 32
    val kem: ByteArray?,    // 1184
    val created: Long,
) {
    val isWellFormed: Boolean
        get() = device.size == FSDeviceID.SIZE && id.size == 8 && x.size == 32 &&
            (kem == null || kem.size == FSKEM.PUBLIC_KEY_SIZE)
}
