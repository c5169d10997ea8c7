/*
 * Describes one recipient device, with its owner kind, identity key and encryption key.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so serialized input may omit them.
 */
@Serializable
data class Recipient(
    val deviceId: String,
    val ownerKind: String,
    val staffId: String? = null,
    val identityKey: String,
    val encKey: String,
    val offer: SignedOffer? = null,
    val name: String? = null,
    val label: String? = null,
)
