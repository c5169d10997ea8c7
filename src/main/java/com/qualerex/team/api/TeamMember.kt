/*
 * Serializable team member record; missing signedUp and referrals decode as false and zero.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val id: String, val code: String, val name: String, val email: String,
    val active: Boolean, val signedUp: Boolean = false, val referrals: Int = 0,
)
