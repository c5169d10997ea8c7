/*
 * Serializable stage event; only detail may be absent or null when decoding.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerEvent(
    val at: String,
    val stage: String,
    val stageName: String,
    val detail: String? = null,
)
