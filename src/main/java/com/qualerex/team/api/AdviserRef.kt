/*
 * Serializable pair of an adviser's id and name, both required when decoding.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable data class AdviserRef(val id: String, val name: String)
