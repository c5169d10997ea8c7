/*
 * Holds one guide link for kotlinx serialization; adviserKey defaults to null when omitted.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class LinkGuide(
    val who: String,
    val office: String,
    val officeName: String,
    val adviser: String,
    val url: String,
    val adviserKey: String? = null,
)
