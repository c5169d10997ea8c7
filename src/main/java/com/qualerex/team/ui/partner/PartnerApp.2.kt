package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.rememberLoaded
import kotlinx.coroutines.launch

// Body of the partner scaffold: shows the screen for the selected tab.
@Composable
private fun partnerAppContent(
    model: AppModel,
    me: PartnerMe,
    selectedTab: MutableState<PTab>,
    selectedReferral: MutableState<String?>,
    pad: PaddingValues,
) = Column(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding())) {
    when (selectedTab.value) {
        // Selecting a lead sets the referral id before switching tabs, so the Referrals screen
        // opens with that id already chosen.
        PTab.Home -> HomeScreen(
            model, me,
            open = { id -> selectedReferral.value = id; selectedTab.value = PTab.Referrals },
            introduce = { selectedTab.value = PTab.Introduce },
        )
        // Going back clears only the selected referral; the tab stays on Referrals.
        PTab.Referrals -> ReferralsScreen(model, selectedReferral.value, onBack = { selectedReferral.value = null })
        PTab.Introduce -> IntroduceScreen(model, me)
        PTab.Links -> LinksScreen(model)
        PTab.Account -> AccountScreen(model, me)
    }
}

/**
 * Re-fetches the partner profile into the model; failures are ignored.
 */
suspend fun AppModel.reloadPartner() {
    // `setPartner` runs only after `partnerMe` returns, so a failed fetch leaves the stored
    // profile unchanged.
    runCatching { setPartner(api.partnerMe()) }
}

@Composable
private fun HomeScreen(model: AppModel, me: PartnerMe, open: (String) -> Unit, introduce: () -> Unit) {
    val dash = rememberLoaded(model) { model.api.partnerDashboard() }
    val scope = rememberCoroutineScope()
    var showTerms by remember { mutableStateOf(false) }
    // Pull-to-refresh reloads both the dashboard and the partner profile; the profile reload runs
    // in its own coroutine, so `dash.loading` reflects only the dashboard.
    Screen("Acme Portal", loading = dash.loading, onReload = { dash.reload(); scope.launch { model.reloadPartner() } }) {
        val d = dash.data
        // The `== true` check treats a missing organization as not approved, so the pending banner
        // still shows.
        val orgMa = me.organization?.marketingApproved == true
        if (!orgMa) MarketingPendingBanner()
        ActivationBanner(me, onReactivate = { showTerms = true })
        TrialBanner(me.organization)
        FreeTrialDataNotice(me.organization)
        GracePeriodBanner(me.organization)
        // A null dashboard (still loading or failed) shows the welcome card, the same as a
        // non-marketing organization.
        if (d != null && d.marketingOrg) {
            RefreshableCard(dash.loading, onRefresh = { dash.reload() }) { FinancialsCard(d.financials) }
            KpiRow(
                listOf(
                    "Active leads" to d.leads.active,
                    "Closed won" to d.leads.closedWon,
                    "Closed lost" to d.leads.closedLost,
                    "Commission earned" to currency(d.commissions.totalEarned),
                    "Commission paid" to currency(d.commissions.totalPaid),
                    "Payout requests" to d.payoutRequests.totalRequests,
                )
            )
            // Only an APPROVED organization enables this button; a null organization disables it.
            OutlinedButton(onClick = introduce, enabled = me.organization?.status == OrgStatus.APPROVED, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)) { Text("New Lead / Referral", textAlign = TextAlign.Center, lineHeight = 18.sp) }
            LatestLeadsCard(d.latestLeads, open)
        } else {
            WelcomePartnerCard()
        }
    }
    if (showTerms) {
        TermsDialog(model, me, onDismiss = { showTerms = false })
    }
}
