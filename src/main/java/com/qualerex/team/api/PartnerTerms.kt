/*
 * Serializable terms state; when absent from input, the acceptance fields default to null and
 * byFirm to false.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerTerms(
    val current: String,
    val accepted: String? = null,
    val acceptedAt: String? = null,
    val byFirm: Boolean = false,
)
