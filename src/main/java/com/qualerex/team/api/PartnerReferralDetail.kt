/*
 * Carries one partner referral's details as a serializable value.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, client, stage and stageName are required; missing keys fall back to null
 * or to an empty reachedAt map or timeline.
 */
@Serializable
data class PartnerReferralDetail(
    val id: String,
    val client: String,
    val stage: String,
    val stageName: String,
    val officeName: String? = null,
    val channelName: String? = null,
    val adviser: String? = null,
    val closeReason: String? = null,
    val introducer: String? = null,
    val reachedAt: Map<String, String> = emptyMap(),
    val timeline: List<PartnerEvent> = emptyList()
)
