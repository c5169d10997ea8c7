package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * A frame [f] paired with its sequence number [s].
 */
@Serializable
internal data class WireFrame(
    val s: Long,
    val f: FrameJson,
)
