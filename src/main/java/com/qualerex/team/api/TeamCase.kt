/*
 * Holds one referral-linked case, with fees, share, status and dates all kept as strings, in a
 * form kotlinx serialization can encode and decode.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and may be omitted when decoding; every other field has no
 * default and must be present.
 */
@Serializable
data class TeamCase(
    val id: String,
    val referralId: String,
    val product: String,
    val provider: String? = null,
    val currency: String,
    val expectedFee: String? = null,
    val actualFee: String? = null,
    val sharePct: String,
    val shareAmount: String,
    val status: String,
    val statusName: String,
    val policyIssuedOn: String? = null,
    val commissionReceivedOn: String? = null,
    val paidOn: String? = null,
    val disclosedOn: String? = null,
)
