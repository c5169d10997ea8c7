/*
 * Carries one case record that kotlinx.serialization encodes and decodes, optionally with invoice,
 * payment and reversal details.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be absent when decoding; any other missing property makes
 * decoding fail.
 */
@Serializable
data class MyCase(
    val id: String,
    val client: String,
    val office: String,
    val officeName: String,
    val product: String,
    val provider: String? = null,
    val status: String,
    val statusName: String,
    val currency: String,
    val sharePct: Double,
    val share: Double,
    val policyIssuedOn: String? = null,
    val commissionReceivedOn: String? = null,
    val invoice: CaseInvoice? = null,
    val paid: CasePaid? = null,
    val reversed: CaseReversed? = null
)
