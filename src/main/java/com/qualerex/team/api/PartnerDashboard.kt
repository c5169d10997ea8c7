/*
 * Serializable dashboard counts plus an activity list; the defaults let absent fields decode as
 * zero or empty.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerDashboard(
    val total: Int = 0,
    val thisMonth: Int = 0,
    val meetings: Int = 0,
    val applications: Int = 0,
    val completed: Int = 0,
    val activity: List<Activity> = emptyList(),
)
