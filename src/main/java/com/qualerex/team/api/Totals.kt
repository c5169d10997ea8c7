/*
 * Serializable yearly totals; every field has a default, so absent fields decode as empty or zero.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Totals(
    val thisYear: Map<String, Map<String, Double>> = emptyMap(),
    val clawbackOwed: Map<String, Double> = emptyMap(),
    val year: Int = 0,
)
