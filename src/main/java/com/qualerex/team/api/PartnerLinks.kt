/*
 * Holds a partner code with guide, office and adviser link lists and a monthly click count.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Input missing any key but code decodes to empty lists and zero clicks.
 */
@Serializable
data class PartnerLinks(
    val code: String,
    val guide: List<LinkGuide> = emptyList(),
    val offices: List<LinkOffice> = emptyList(),
    val advisers: List<LinkAdviser> = emptyList(),
    val clicksThisMonth: Int = 0,
)
