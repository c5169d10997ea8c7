package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * Only archive has a default; senderDeviceId and frames must always be given.
 */
@Serializable
data class SendBody(
    val senderDeviceId: String,
    val frames: List<FramePost>,
    // Optional; left out of the encoded form when null.
    val archive: FramePost? = null,
)
