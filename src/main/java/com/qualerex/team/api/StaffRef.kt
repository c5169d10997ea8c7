/*
 * Serializable staff reference. Office may be absent from input and defaults to null.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class StaffRef(
    val id: String,
    val name: String,
    val office: String? = null,
)
