package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** A case in short, as the case dialog of the practice view shows it. */
@Serializable
data class CaseBrief(
    val id: String,
    val company: String,
    val scenario: String,
    val stage: CaseStage,
    val nextAppointmentAt: String? = null,
    val lastContactAt: String? = null,
)

/** A case's stage: its key and the name shown for it. */
@Serializable
data class CaseStage(val key: String, val name: String) {
    fun label(): String = name
}
