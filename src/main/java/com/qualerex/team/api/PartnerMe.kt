package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** The current user's role and settings within the partner company. */
@Serializable
data class PartnerMe(
    val code: String,
    val company: String,
    val typeName: String? = null,
    val kind: String,
    val isMember: Boolean = false,
    val firmAdmin: Boolean = false,
    val weeklySummary: Boolean = false,
    val offices: List<PartnerOffice> = emptyList(),
    val defaultSplit: Double = 0.0,
    val termsPoints: List<String> = emptyList(),
    val terms: PartnerTerms,
    val networkApproved: Boolean = false,
) {
    /** True when the accepted terms differ from the current ones. */
    val termsOutdated: Boolean get() = terms.accepted != terms.current

    /** Only professionals who are not members see monetary amounts. */
    val seesMoney: Boolean get() = kind == "professional" && !isMember
}
