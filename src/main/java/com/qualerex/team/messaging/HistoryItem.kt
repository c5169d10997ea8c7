package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * One line of the local history. The keys are short names (c / s / t / n / d / k / p / x);
 * p and x are optional.
 */
@Serializable
data class HistoryItem(
    val id: String,
    val c: String,
    val s: Long,
    val t: String,
    val n: String,
    val d: String,
    val k: String,
    val p: String? = null,
    val x: HistoryExtras? = null,
)
