package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Current-staff identity. `role` is a role name such as "admin", "partner",
 * "adviser" or "compliance".
 */
@Serializable
data class Me(
    val staffId: String,
    val name: String,
    val email: String,
    val role: String,
    val firmId: String? = null,
    val photo: String? = null,
    val twoStep: TwoStep? = null,
) {
    /** True when the role is "admin". */
    val isAdmin: Boolean get() = role == "admin"

    /** True when the role is "partner". */
    val isPartner: Boolean get() = role == "partner"

    /** Roles that see the partner-referral source surface. */
    val seesReferrals: Boolean get() = role in setOf("admin", "adviser", "compliance")
}
