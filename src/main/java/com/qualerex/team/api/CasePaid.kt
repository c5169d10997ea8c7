/*
 * Serializable payment record; every field has a default, so input lacking any key still decodes.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class CasePaid(val on: String? = null,
                    val amount: Double = 0.0,
                    val offset: Double = 0.0)
