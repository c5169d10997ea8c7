package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.qualerex.team.api.Activity
import com.qualerex.team.api.PartnerDashboard
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.instant
import com.qualerex.team.ui.theme.os

/* ---------- Home ---------- */

@Composable
private fun ColumnScope.homeScreenContent(
    loaded: Loaded<PartnerDashboard, PartnerMe?>,
    me: PartnerMe,
    onIntroduce: () -> Unit,
    showTerms: MutableState<Boolean>,
    onRowClick: (Activity) -> Unit
) {
    // A problem can sit alongside an earlier dashboard value, so it is shown first and the value
    // below still renders.
    loaded.problem?.let { Problem(it) }
    OsCard(modifier = Modifier.padding(top = 12.dp)) {
        Text(me.company, style = MaterialTheme.typography.headlineSmall, color = os.ink)
        Text("Partner ID ${me.code}", color = os.ink2, fontFamily = FontFamily.Monospace)
        if (me.isMember) Text("Team member", style = MaterialTheme.typography.bodySmall, color = os.ink3)
    }
    // A professional first has to hold the current terms, then be approved for the network
    if (me.termsOutdated && me.kind == "professional") {
        OsCard(modifier = Modifier.padding(top = 10.dp)) {
            Text(
                if (me.terms.accepted == null) "Accept the introducer terms"
                else "The introducer terms have changed",
                style = MaterialTheme.typography.titleMedium, color = os.ink
            )
            // Members get no accept button because acceptance belongs to the firm's admin.
            if (me.isMember) {
                Text(
                    "Your firm\u2019s admin accepts them for the firm. Until then, your shares can\u2019t be paid.",
                    color = os.ink2
                )
            } else {
                Text(
                    "Until you accept them, your shares can\u2019t be paid.",
                    color = os.ink2
                )
                // Only sets the flag; the caller watching showTerms decides what opens.
                Primary("Read and accept") { showTerms.value = true }
            }
        }
    } else if (me.kind == "professional" && !me.networkApproved) {
        // Reached only when the terms are current, so the terms card always takes precedence over
        // this one.
        OsCard(modifier = Modifier.padding(top = 10.dp)) {
            Text("Find a partner", style = MaterialTheme.typography.titleMedium, color = os.ink)
            Text(
                "To introduce a client shares from a company rather than just yourself, your account needs to belong to that company. Ask a colleague there to add you.",
                color = os.ink2
            )
            Text(
                "For shares from your own work, it\u2019s simpler to register as an individual \u2014 ask Brightmoor and we\u2019ll switch your account.",
                style = MaterialTheme.typography.bodySmall, color = os.ink3
            )
        }
    }

    // Without a dashboard, show loading unless a problem is already shown above
    val dash = loaded.value ?: run { if (loaded.problem == null) Loading(); return }
    SectionHeader("Your introductions")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Equal weights split each row evenly. The monthly caption is hidden at zero.
        Tile(
            "Introduced", dash.total.toString(),
            if (dash.thisMonth > 0) "${dash.thisMonth} this month" else null,
            Modifier.weight(1f)
        )
        Tile("Met an adviser", dash.meetings.toString(), null, Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(top = 10.dp)
    ) {
        Tile("Applications", dash.applications.toString(), null, Modifier.weight(1f))
        Tile("Completed", dash.completed.toString(), null, Modifier.weight(1f))
    }
    if (dash.activity.isNotEmpty()) {
        SectionHeader("Latest")
        RowGroup {
            // Dividers go only between rows, so three rows get two dividers.
            dash.activity.forEachIndexed { i, a ->
                if (i > 0) Divide()
                // Remembering the lambda keyed on the handler and the row keeps the same click
                // instance across recompositions, so ListRow can skip unchanged rows. A null stage
                // or a blank detail is dropped before joining, so no doubled or trailing " · "
                // appears.
                ListRow(
                    a.client,
                    listOfNotNull(
                        a.stageName,
                        a.detail?.takeIf { it.isNotBlank() },
                        instant(a.at)
                    ).joinToString(" · "),
                    onClick = remember(onRowClick, a) { { onRowClick(a) } }
                )
            }
        }
    } else if (dash.total == 0) {
        // The empty state appears only when there is no activity and the total is zero. A nonzero
        // total with empty activity shows no section at all.
        EmptyLine("No introductions yet. Share one of your links, or introduce a client yourself.")
        Primary("Introduce a client", modifier = Modifier.padding(top = 12.dp), onClick = { onIntroduce() })
    }
}
