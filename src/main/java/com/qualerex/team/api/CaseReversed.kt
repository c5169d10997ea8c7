/*
 * Serializable reversal record whose two fields default to null when absent from input.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class CaseReversed(val on: String? = null, val reason: String? = null)
