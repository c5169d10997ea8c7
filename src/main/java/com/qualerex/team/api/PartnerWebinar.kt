/*
 * Serializable webinar entry; every field is required except url, which defaults to null when
 * absent.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerWebinar(
    val id: String,
    val title: String,
    val startsAt: String,
    val adviser: String,
    val officeName: String,
    val url: String? = null,
)
