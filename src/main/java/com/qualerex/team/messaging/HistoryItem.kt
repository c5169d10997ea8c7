package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * ローカル履歴の1行。キーは短縮名（c / s / t / n / d / k / p / x）で、
 * p と x は省略可能。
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
