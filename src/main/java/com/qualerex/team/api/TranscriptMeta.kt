/*
 * Describes a transcript record that kotlinx.serialization can encode and decode.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from decoded input; all others are required.
 */
@Serializable
data class TranscriptMeta(
    val id: String,
    val bookingId: String? = null,
    val meetingId: String? = null,
    val language: String,
    val consentAt: String,
    val endedAt: String? = null,
    val createdAt: String,
    val active: Boolean,
)
