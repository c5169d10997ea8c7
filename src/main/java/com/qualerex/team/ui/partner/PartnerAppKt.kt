package com.qualerex.team.ui.partner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerReferral
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.StagePill
import com.qualerex.team.ui.firstName
import com.qualerex.team.ui.rememberLoaded

// Lists the partner's introductions, split into in-progress and closed ones;
// tapping a row pushes its id onto the navigation stack.
@Composable
private fun ReferralsScreen(model: AppModel, stack: SnapshotStateList<String>) {
    val loaded = rememberLoaded(model) {
        model.api.partnerReferrals()
    }
    Screen("Introductions", null, loaded.loading, { loaded.reload() }) {
        loaded.problem?.let { Problem(it) }
        val referrals = loaded.value as List<PartnerReferral>?
        if (referrals == null) if (loaded.problem == null) Loading()
            else {}
        else {
            // An empty list also leaves both sections empty, so no headers follow this line.
            if (referrals.isEmpty()) EmptyLine("No introductions yet.")
            // Only "not_proceeding" and "paid" count as closed; any other stage, including an
            // unrecognised one, is listed as in progress.
            val inFlight = referrals.filter { it.stage != "not_proceeding" && it.stage != "paid" }
            // List minus set keeps the original order and drops every element equal to an
            // in-progress one, so no referral appears in both sections.
            val completed = referrals - inFlight.toSet()
            listOf("In progress" to inFlight, "Closed" to completed).forEach { (title, items) ->
                if (items.isNotEmpty()) {
                    SectionHeader("$title · ${items.size}")
                    RowGroup {
                        items.forEachIndexed { i, r ->
                            if (i > 0) Divide()
                            // Null parts are left out, so an office "Leeds" with only an adviser
                            // "Ann" reads "Leeds · with Ann"; with all three null the subtitle is
                            // an empty string.
                            val description = listOfNotNull(
                                r.officeName,
                                r.adviser?.let { "with ${it.firstName()}" },
                                r.introducer?.let { "by ${it.firstName()}" }
                            ).joinToString(" · ")
                            ListRow(title = r.client, subtitle = description,
                                trailing = {
                                    StagePill(r.stageName,
                                        complete = r.stage == "paid",
                                        muted = r.stage == "not_proceeding")
                                }) { stack.add(r.id) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReferralDetail(model: AppModel, id: String, onBack: () -> Unit) {
    val loaded = rememberLoaded(model, id) { model.api.partnerReferral(id) }
    Screen(loaded.value?.client ?: "Introduction", onBack, loaded.loading, { loaded.reload() }) {
        val referral = loaded.value
        loaded.problem?.let { Problem(it) }
        // Stops here while there is no data, so an error shows without a spinner and none of the
        // rows below render.
        if (referral == null) { if (loaded.problem == null) Loading() else {} ; return@Screen }

        KeyValue("Client", referral.client)
        KeyValue("Status", referral.statusName,
            if (referral.terminal) WarningFont else PositiveFont)
        referral.company?.let { KeyValue("Company", it) }
        referral.officeName?.let { KeyValue("Referred to", it) }
        referral.adviser?.let { KeyValue("Adviser", it) }
        referral.introducer?.let { KeyValue("Introduced by", it) }
        // This row is shown even when the amount is null, unlike the introducer commission below,
        // which appears only when present.
        KeyValue("Your commission", commission(referral.decimal("partnerCommissionAmount")),
            PositiveFont)
        referral.decimal("referrerCommissionAmount")?.let {
            KeyValue("Introducer commission", commission(it))
        }
    }
}
