/*
 * Serializable record pairing a Long id and sender device id with one string payload.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
internal data class TransferRow(val id: Long, val senderDeviceId: String, val payload: String)
