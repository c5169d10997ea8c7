package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * All fields are required with no defaults, so decoding input that lacks any fails.
 */
@Serializable
data class PartnerOffice(
    val office: String,
    val name: String,
    val country: String,
) {
    /** Name and country, as the office pickers show them. */
    val label: String get() = "$name · $country"
}
