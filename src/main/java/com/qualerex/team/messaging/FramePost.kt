/*
 * Serializable pair of a device id and a string payload, encoded with kotlinx.serialization.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class FramePost(val deviceId: String, val payload: String)
