package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * One received row (id / conversationId / senderDeviceId / payload / createdAt).
 * createdAt is optional.
 */
@Serializable
data class InboxRow(
    val id: Long,
    val conversationId: String,
    val senderDeviceId: String,
    val payload: String,
    val createdAt: String? = null,
)
