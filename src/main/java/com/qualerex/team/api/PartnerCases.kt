/*
 * Kotlinx-serializable partner case record where only kind is required, and missing fields decode
 * as empty collections, a default Totals() or null.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerCases(
    val kind: String,
    val cases: List<MyCase> = emptyList(),
    val totals: Totals = Totals(),
    val entities: Map<String, Entity> = emptyMap(),
    val payment: Payment? = null,
)
