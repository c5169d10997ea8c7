package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Serializable office record; share becomes an empty map when the input leaves it out.
 */
@Serializable
data class LinkOffice(
    val office: String,
    val name: String,
    val country: String,
    val bookingUrl: String,
    val share: Map<String, String> = emptyMap(),
)
