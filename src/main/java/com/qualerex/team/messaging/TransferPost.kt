package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * One transfer posted by [senderDeviceId] for [toDeviceId], carried as
 * a list of string [parts].
 */
@Serializable
internal data class TransferPost(
    val senderDeviceId: String,
    val toDeviceId: String,
    val parts: List<String>,
)
