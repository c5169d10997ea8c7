/*
 * Serializable holder for products, providers and team cases, each defaulting to an empty list
 * when absent.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Cases(
    val products: List<String> = emptyList(),
    val providers: List<String> = emptyList(),
    val cases: List<TeamCase> = emptyList(),
)
