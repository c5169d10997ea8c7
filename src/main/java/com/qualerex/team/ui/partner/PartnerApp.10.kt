package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.instant
import com.qualerex.team.ui.share
import com.qualerex.team.ui.theme.os

@Composable
private fun LinksScreen(vm: PartnerViewModel) {
    val links by vm.loadLinks().collectAsState(initial = Loaded())
    val webinars by vm.loadWebinars().collectAsState(initial = Loaded())
    val ctx = LocalContext.current
    // Set by a QR row to the office, null and the office name.
    var qr by remember { mutableStateOf<Triple<String, String?, String>?>(null) }
    val l = links.value

    Screen {
        links.problem?.let { Problem(it) }
        // Until links load, only a spinner shows, and only while there is no problem. The early
        // return hides every section below when no data exists.
        if (l == null) { if (links.problem == null) Loading(); return@Screen }

        // Identity strip
        OsCard(Modifier.padding(top = 12.dp)) {
            Text("Partner ID ${l.code}", color = os.ink, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
            Text("${l.clicksThisMonth} clicks on your links this month", color = os.ink2)
        }

        // Who to send where
        if (l.guide.isNotEmpty()) {
            SectionHeader("Who to send where")
            // A divider goes only between rows, never before the first.
            RowGroup { l.guide.forEachIndexed { i, g ->
                if (i > 0) Divide()
                // The "direct" share URL wins over bookingUrl. The same URL is used for both
                // sharing and opening.
                val url = g.share["direct"] ?: g.bookingUrl
                ListRow(g.intent, g.name, Icons.Outlined.Groups, onClick = { share(ctx, url, g.intent) },
                    trailing = { TextButton({ Actions.openLink(ctx, url) }) { Text("Open") } })
            }}
            Note("Tap to share that adviser’s booking link. The office that writes the business pays your share.")
        }

        l.offices.forEach { o ->
            SectionHeader("${o.name} · ${o.country}")
            RowGroup {
                val channels = listOf(
                    Triple("Booking link", Icons.Outlined.CalendarMonth, o.share["direct"] ?: o.bookingUrl),
                    Triple("For WhatsApp", Icons.Outlined.Share, o.share["whatsapp"]),
                    Triple("For LinkedIn", Icons.Outlined.Share, o.share["linkedin"]),
                    Triple("For email", Icons.Outlined.Email, o.share["email"]),
                ).mapNotNull { (title, icon, url) -> url?.let { Triple(title, icon, it) } }
                channels.forEachIndexed { i, (title, icon, url) ->
                    if (i > 0) Divide()
                    // Only the first remaining channel gets the "Tap to share" subtitle, so the
                    // group carries one hint.
                    ListRow(title, if (i == 0) "Tap to share" else null, icon, chevron = false,
                        onClick = { share(ctx, url) },
                        trailing = { TextButton({ Actions.openLink(ctx, url) }) { Text("Open") } })
                }
                Divide()
                ListRow("QR code", "For print, events and your office", Icons.Outlined.QrCode,
                    onClick = { qr = Triple(o.office, null, o.name) })
            }
        }

        // Per-adviser direct links
        if (l.advisers.isNotEmpty()) {
            SectionHeader("Book with one adviser")
            RowGroup { l.advisers.forEachIndexed { i, a ->
                if (i > 0) Divide()
                ListRow(a.name, "Tap to share this link", Icons.Outlined.Person,
                    onClick = { val url = a.urls["direct"] ?: a.urls.values.first(); share(ctx, url, "Book a consultation with ${a.name}") },
                    trailing = { TextButton({ Actions.openLink(ctx, a.urls["direct"] ?: a.urls.values.first()) }) { Text("Open") } })
            }}
        }

        // A webinar list that is pending or failed counts as empty, so the section is hidden and
        // its problem is not shown.
        val upcoming = webinars.value ?: emptyList()
        if (upcoming.isNotEmpty()) {
            SectionHeader("Upcoming webinars")
            RowGroup { upcoming.forEachIndexed { i, w ->
                if (i > 0) Divide()
                // Only non-null parts are joined. With no adviser the subtitle is just the start
                // time, with no " · ".
                ListRow(w.title, listOfNotNull(instant(w.startsAt, true), w.adviser).joinToString(" · "),
                    Icons.Outlined.Share, chevron = false, enabled = w.url != null,
                    onClick = { w.url?.let { u -> share(ctx, u, w.title) } })
            }}
        }
    }
}
