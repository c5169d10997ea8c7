package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualerex.team.api.Names
import com.qualerex.team.api.PartnerReferralDetail
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.instant
import com.qualerex.team.ui.theme.os

// Content of the referral detail screen, with its stage progress and timeline sections.
@Composable
fun ColumnScope.ReferralDetailScreen(loaded: Loaded) {
    loaded.problem?.let { Problem(it) }
    val d = loaded.value as PartnerReferralDetail?
    if (d == null) {
        // A failed load with no value shows only the problem, without a spinner under it.
        if (loaded.problem == null) Loading()
        return
    }
    OsCard(Modifier.padding(top = 12.dp)) {
        Text(d.client, color = os.ink, style = MaterialTheme.typography.headlineSmall)
        // Missing parts are dropped before joining, so " · " only ever sits between values that
        // are present.
        Text(
            listOfNotNull(d.officeName, d.adviser?.let { "Adviser: $it" }, d.channelName)
                .joinToString(" · "),
            color = os.ink2,
        )
        d.introducer?.let {
            Text("Introduced by $it", color = os.ink3, style = MaterialTheme.typography.bodySmall)
        }
    }

    SectionHeader("Where it stands")
    // When d.stage is not in partnerStages, current is -1, so only timestamped stages count as
    // done and no row is bold. With current = 2, rows 0, 1 and 2 show as done.
    val current = Names.getPartnerStages().indexOfFirst { it.first == d.stage }
    RowGroup {
        Names.getPartnerStages().forEachIndexed { i, stage ->
            if (i > 0) Divide()
            val reached = d.reachedAt[stage.first]
            // Stages up to the current one are done, even where nothing was timestamped.
            val done = reached != null || i <= current
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (done) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    contentDescription = null,
                    tint = if (done) os.acc else os.ink3,
                )
                Text(
                    stage.second,
                    Modifier.weight(1f),
                    color = os.ink,
                    fontWeight = if (i == current) FontWeight.SemiBold else FontWeight.Normal,
                )
                Text(
                    instant(reached) ?: if (done) "Done" else "Not yet",
                    color = os.ink2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    if (d.stage == "not_proceeding") {
        OsCard(Modifier.padding(top = 10.dp)) {
            Text("Not proceeding", color = os.ink, style = MaterialTheme.typography.titleMedium)
            d.closeReason?.let { Text(it, color = os.ink2) }
        }
    }

    if (d.timeline.isNotEmpty()) {
        SectionHeader("What happened")
        RowGroup {
            // The timeline is reversed, so its last entry lists first.
            d.timeline.reversed().forEachIndexed { i, e ->
                if (i > 0) Divide()
                ListRow(
                    title = e.stageName,
                    subtitle = listOfNotNull(
                        e.detail?.takeIf { it.isNotBlank() },
                        instant(e.at, dateOnly = true),
                    ).joinToString(" · "),
                    chevron = false,
                )
            }
        }
    }
    Note("Qualerex shares only the stage of each case. Advice and the details of the client’s affairs stay between the client and their adviser.")
}
