/*
 * Serializable wrapper that holds a single id string and nothing else.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Created(val id: String)
