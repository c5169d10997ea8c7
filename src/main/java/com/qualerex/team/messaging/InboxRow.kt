package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * 受信1行（id / conversationId / senderDeviceId / payload / createdAt）。
 * createdAt は省略可能。
 */
@Serializable
data class InboxRow(
    val id: Long,
    val conversationId: String,
    val senderDeviceId: String,
    val payload: String,
    val createdAt: String? = null,
)
