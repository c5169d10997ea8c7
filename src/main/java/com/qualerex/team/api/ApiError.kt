package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** The API's error body; only [error] is read. */
@Serializable
data class ApiError(
    val error: String? = null,
)
