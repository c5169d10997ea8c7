/*
 * Serializable record of four strings plus a SignedOffer, which must also be serializable.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class Registration(
    val identityKey: String,
    val encKey: String,
    val label: String,
    val proof: String,
    val offer: SignedOffer,
)
