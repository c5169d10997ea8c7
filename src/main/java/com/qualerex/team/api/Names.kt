/*
 * Each lookup either searches a fixed key-to-label list or uses a when table. An unmatched key
 * comes back as itself, and a null key becomes an empty string.
 */
package com.qualerex.team.api

/** Human names for stage/office keys. */
object Names {
    /**
     * The getStages order comes from this list; "closed_lost" shows as "Closed".
     */
    private val stages = listOf(
        "new_enquiry" to "New enquiry",
        "discovery_booked" to "Discovery booked",
        "discovery_held" to "Discovery held",
        "fact_find" to "Fact find",
        "recommendation" to "Recommendation",
        "implemented" to "Implemented",
        "client" to "Client",
        "review_due" to "Review due",
        "closed_lost" to "Closed",
    )
    private val partnerStages = listOf(
        "referral_received" to "Referral received",
        "meeting_booked" to "Meeting booked",
        "advice_complete" to "Advice complete",
        "application_sent" to "Application sent",
        "policy_issued" to "Policy issued",
        "ready_to_invoice" to "Ready to invoice",
        "paid" to "Paid",
    )
    private val offices = listOf("assets", "wealth", "global")

    fun getStages(): List<Pair<String, String>> = stages
    fun stage(key: String): String = stages.firstOrNull { it.first == key }?.second ?: key
    fun getPartnerStages(): List<Pair<String, String>> = partnerStages
    /**
     * "not_proceeding" is checked first because it is not in partnerStages. For example, null
     * gives "" and "unknown" gives "unknown".
     */
    fun partnerStage(key: String?): String =
        if (key == "not_proceeding") "Not proceeding" else partnerStages.firstOrNull { it.first == key }?.second ?: (key ?: "")
    /**
     * Only "ready_to_invoice" and "paid" return true.
     */
    fun isMoneyStage(key: String): Boolean = key == "ready_to_invoice" || key == "paid"
    fun office(key: String?): String = when (key) {
        "assets" -> "Acme Holdings"
        "wealth" -> "Acme Private"
        "global" -> "Acme Worldwide"
        else -> key ?: ""
    }
    /**
     * Uses the same three keys as office; for example, "wealth" gives "Spain".
     */
    fun country(key: String?): String = when (key) {
        "assets" -> "Portugal"
        "wealth" -> "Spain"
        "global" -> "United States"
        else -> key ?: ""
    }
    fun getOffices(): List<String> = offices
}
