/*
 * Holds one referral record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, client, stage, stageName and office; absent optional fields become
 * null.
 */
@Serializable
data class PartnerReferral(
    val id: String,
    val client: String,
    val stage: String,
    val stageName: String,
    val office: String,
    val officeName: String? = null,
    val channelName: String? = null,
    val adviser: String? = null,
    val createdAt: String? = null,
    val closeReason: String? = null,
    val introducer: String? = null,
)
