/*
 * Carries one booking's times, status and contact details as a kotlinx.serialization data class.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless every field without a null default is present.
 */
@Serializable
data class Booking(
    val id: String,
    val reference: String,
    val firmId: String,
    val kind: String,
    val startsAt: String,
    val endsAt: String,
    val status: String,
    val note: String? = null,
    val contactId: String,
    val contactName: String,
    val contactEmail: String,
    val contactPhone: String? = null,
    val contactCountry: String? = null,
    val adviser: String,
)
