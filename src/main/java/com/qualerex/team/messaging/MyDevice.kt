/*
 * Serializable device id, with an identity key that defaults to null.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MyDevice(
    val id: String,
    val identityKey: String? = null
)
