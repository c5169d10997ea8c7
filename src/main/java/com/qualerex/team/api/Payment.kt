/*
 * Serializable payment details; every field defaults to null, so any may be absent.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val address: String? = null,
    val bankHint: String? = null,
    val selfBillingAgreedAt: String? = null,
    val taxId: String? = null
)
