/*
 * Serializable record of a titled span from fromMs to toMs; any list field left out of the input
 * decodes as an empty list.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class SummarySection(
    val title: String,
    val fromMs: Int,
    val toMs: Int,
    val points: List<String> = emptyList(),
    val actions: List<String> = emptyList(),
    val openQuestions: List<String> = emptyList()
)
