/*
 * Serializable value pairing a partner's id with its company and code.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerRef(
    val id: String,
    val company: String,
    val code: String,
)
