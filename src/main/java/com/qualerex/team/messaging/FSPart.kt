package com.qualerex.team.messaging

/** One recipient-device part. */
class FSPart(
    val to: ByteArray,
    val header: ByteArray, // ratchet header
    val wrapped: ByteArray, // body key K wrapped by the recipient's ratchet session
)
