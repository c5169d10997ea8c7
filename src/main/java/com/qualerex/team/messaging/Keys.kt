/*
 * Serializable holder of two secrets, an optional serverId and stored offers; defaulted fields may
 * be absent when decoding.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable data class Keys(
    val edSecret: String,
    val xSecret: String,
    val serverId: String? = null,
    val offers: List<StoredLocalOffer> = emptyList(),
    val offerAt: Long = 0,
)
