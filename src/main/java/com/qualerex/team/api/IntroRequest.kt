package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** An introduction as the practice form sends it; service and value are optional. */
@Serializable
data class IntroRequest(
    val name: String,
    val email: String,
    val phone: String,
    val notes: String,
    val office: String,
    val service: String? = null,
    val value: Double? = null,
)
