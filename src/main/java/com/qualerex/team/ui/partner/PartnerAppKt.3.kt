package com.qualerex.team.ui.partner

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.copy
import com.qualerex.team.ui.rememberLoaded
import com.qualerex.team.ui.share
import kotlinx.coroutines.launch

private sealed class Screen {
    data object Dash : Screen()
    data class Book(val preset: ConsultantOut?) : Screen()
    data object Links : Screen()
    data object Events : Screen()
    data object LeadGen : Screen()
}

/**
 * BOOK always opens the booking screen with no preset consultant. Because Book is a data class,
 * Book(null) instances compare equal to each other.
 */
private enum class Nav {
    DASH, BOOK, EVENTS, LINKS;

    fun screen(): Screen = when (this) {
        DASH -> Screen.Dash
        BOOK -> Screen.Book(null)
        EVENTS -> Screen.Events
        LINKS -> Screen.Links
    }
}

@Composable
private fun LinksScreen(
    model: AppModel,
    lang: Lang,
    fmt: Formatter,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val l = model.strings
    // Keyed on model, desk and strings, so switching desk or language reloads the links.
    val links = rememberLoaded(model, model.partnerDesk, l) {
        model.api.getPartnerLinks()
    }
    // Holds office, adviser key and display title for the QR dialog. Null means no dialog is open.
    var shareLink by remember { mutableStateOf<Triple<String, String, String>?>(null) }

    Column(
        modifier = modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(t(l, "action.back_arrow", "← Back")) }
            Spacer(Modifier.weight(1f))
            Text(
                text = t(l, "partner.links_title", "Advisor links"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
            Spacer(Modifier.weight(1f))
        }
        Text(
            text = t(l, "partner.links_body", "Your office desk first, then advisors — share or copy a fixed booking link for each deal."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        links.content { data ->
            RowGroup {
                data.guide.forEachIndexed { i, g ->
                    if (i > 0) Divide()
                    // Guide rows fill the same triple as adviser rows, with the adviser key in the
                    // middle slot, so both open a per-adviser code. The share text uses only the
                    // part of the adviser name before the first space. A name without a space is
                    // used whole.
                    ListRow(
                        g.who, "${g.adviser} · ${g.officeName}",
                        trailing = {
                            TextButton(onClick = {
                                shareLink = Triple(g.office, g.adviserKey, g.adviser)
                            }) { Text("QR") }
                        },
                        onClick = { share(context, g.url, "Book a free consultation with " + g.adviser.substringBefore(' ')) },
                    )
                }
            }

            val deskUrl = data.deskUrl
            RowGroup {
                ListRow(
                    t(l, "partner.desk_link", "Office desk link"), deskUrl.orEmpty(),
                    trailing = {
                        TextButton(onClick = { copy(context, deskUrl!!) }) { Text("Copy") }
                    },
                    onClick = { share(context, deskUrl!!, "Book a free consultation with Brightmoor") },
                )
            }

            Text(
                text = t(l, "partner.adviser_section", "Advisers"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.padding(top = 4.dp),
            )
            RowGroup {
                data.advisers.forEachIndexed { i, a ->
                    if (i > 0) Divide()
                    ListRow(
                        a.name, "${a.officeName} · ${a.country}",
                        trailing = {
                            TextButton(onClick = { shareLink = Triple(a.office, a.key, a.name) }) {
                                Text("QR")
                            }
                        },
                        onClick = { share(context, a.url, "Book a free consultation with " + a.name) },
                    )
                }
            }

            // Rendered inside the loaded block, so the dialog can only open over loaded links.
            // Closing it clears the selection.
            shareLink?.let { (office, adviser, title) ->
                QRDialog(model, office, adviser, title, close = { shareLink = null })
            }
        }
    }
}

// Shows the booking QR code of an office, or of one adviser at that office.
@Composable
private fun QRDialog(
    model: AppModel,
    office: String,
    adviser: String?,
    title: String,
    close: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on office and adviser, so opening the dialog for another row fetches that row's code
    // instead of showing the previous one.
    val png = rememberLoaded(model, office, adviser) {
        model.api.bytes(
            "/api/partner/qr",
            buildMap {
                put("office", office)
                put("format", "png")
                // Without the adviser parameter the request asks for the office-level code.
                if (adviser != null) put("adviser", adviser)
            },
        )
    }
    // Share acts only once the PNG has loaded. While it is loading, or after an error, tapping
    // Share does nothing.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                png.content { data ->
                    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
                    // Decoding runs in an effect keyed on the byte array, so it repeats only when
                    // new bytes arrive, not on every recomposition. decodeByteArray returns null
                    // for bytes it cannot read, which leaves the image slot empty.
                    LaunchedEffect(data) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
                    }
                    bitmap?.let { Image(it, contentDescription = title) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                (png as? Loaded.Item)?.data?.let { shareQr(context, it, office, adviser) }
            }) { Text("Share") }
        },
        dismissButton = { TextButton(close) { Text("Close") } },
    )
}

// ---------------- LEADGEN ----------------

@Composable
private fun LeadgenScreen(
    model: AppModel,
    lang: Lang,
    fmt: Formatter,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val l = model.strings
    val leads = rememberLoaded(model, model.partnerDesk, l) { model.api.getPartnerLeadgen() }
    // Every new form starts bound to the current partner desk. None of the fields below edit the
    // office.
    var form by remember { mutableStateOf(PartnerLeadIn(office = model.partnerDesk)) }
    var saved by remember { mutableStateOf<PartnerLeadOut?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(t(l, "action.back_arrow", "← Back")) }
            Spacer(Modifier.weight(1f))
            Text(
                text = t(l, "partner.title", "Partner Segment"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
            Spacer(Modifier.weight(1f))
        }

        Text(
            text = t(l, "partner.add", "Add lead"),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary,
        )

        // The label string doubles as the translation key and its fallback, so an untranslated
        // field shows the raw key.
        @Composable
        fun field(label: String, value: String, on: (String) -> PartnerLeadIn) {
            OutlinedTextField(
                value = value,
                onValueChange = { form = on(it) },
                label = { Text(t(l, label, label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        field("partner.lead.firstName", form.firstName) { form.copy(firstName = it) }
        field("partner.lead.lastName", form.lastName) { form.copy(lastName = it) }
        field("partner.lead.email", form.email) { form.copy(email = it) }
        field("partner.lead.phone", form.phone) { form.copy(phone = it) }
        OutlinedTextField(
            value = form.notes,
            onValueChange = { form = form.copy(notes = it) },
            label = { Text(t(l, "partner.lead.notes", "Notes")) },
            minLines = 2,
            maxLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )

        err?.let { Text(text = it, color = ErrorText, style = MaterialTheme.typography.bodySmall) }
        saved?.let {
            Text(text = "${it.message} · ${t(l, "partner.ref", "Ref")} ${it.reference}", color = OkText)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The busy flag disables Save until the request finishes, so repeated taps cannot post
            // the same lead twice. Error and success text are cleared first so only the outcome of
            // this attempt shows.
            Button(
                onClick = {
                    busy = true
                    err = null
                    saved = null
                    scope.launch {
                        try {
                            val r = model.api.postPartnerLead(form)
                            saved = r
                            // The fresh form carries over only the office, prefilled with the
                            // partner desk, so the next lead is bound to the same desk.
                            form = PartnerLeadIn(office = model.partnerDesk)
                        } catch (e: Exception) {
                            // Falls back to a localized message when the exception carries none.
                            err = e.message ?: t(l, "partner.lead_err.desc", "Request failed")
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) { Text(t(l, "action.save", "Save")) }
            // Exports whatever list has loaded. Before loading finishes, or after a failure, this
            // writes an empty list.
            OutlinedButton(onClick = {
                com.qualerex.team.ui.exportCsv(context, "partner-leads.csv", (leads as? Loaded.Item)?.data ?: emptyList())
            }) { Text(t(l, "action.export", "Export CSV")) }
        }

        leads.content { list ->
            Text(
                text = "${t(l, "partner.leads", "Your leads")} (${list.size})",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                list.forEach { LeadCard(it) }
            }
        }
    }
}

// ---------------- EVENTS ----------------

@Composable
private fun EventsScreen(
    model: AppModel,
    lang: Lang,
    fmt: Formatter,
    modifier: Modifier = Modifier,
) {
    val l = model.strings
    val feed = rememberLoaded(model, model.partnerDesk, l) {
        model.api.getPartnerEventFeed()
    }

    Column(modifier = modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = t(l, "marketing.events", "Marketing events"),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = t(
                l,
                "partner.events_body",
                "The five latest past and upcoming events relevant to your office. Open any item for details and your advisor links.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        feed.content { f ->
            PartnerEventFeedView(f = f, fmt = fmt, l = l)
        }
    }
}

@Composable
private fun PartnerEventFeedView(f: PartnerEventFeedOut, fmt: Formatter, l: Lang) {
    // The event whose detail dialog is open. Null keeps the dialog closed.
    var selected by remember { mutableStateOf<PartnerEventOut?>(null) }
    when {
        f.events.isEmpty() ->
            Text(t(l, "partner.events_empty", "No events scheduled near your office yet."))
        else -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                f.events.forEach { e ->
                    Card(modifier = Modifier.fillMaxWidth(), onClick = { selected = e }) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(fmt.shortDate(e.startsAt), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                            Column(Modifier.weight(1f)) {
                                Text(e.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 1)
                                // Blank parts are dropped before joining. For example, place "Hall
                                // B" with a blank adviser gives "Hall B", not "Hall B · ".
                                Text(
                                    listOf(e.locationPlace, e.adviser).filter { it.isNotBlank() }.joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            EventKind(e.kind, l)
                        }
                    }
                }
            }
            selected?.let { e ->
                AlertDialog(
                    onDismissRequest = { selected = null },
                    title = { Text(e.title) },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(fmt.longDateTime(e.startsAt), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                            if (e.locationPlace.isNotBlank()) Text(e.locationPlace, style = MaterialTheme.typography.bodySmall)
                            if (e.adviser.isNotBlank()) Text(e.adviser, style = MaterialTheme.typography.bodySmall)
                            Text(e.brief, style = MaterialTheme.typography.bodyMedium)
                            // The action button appears only when the event has a link to open.
                            if (e.ticketUrl.isNotBlank()) {
                                // Launched through App.instance instead of the local context, so
                                // the intent carries FLAG_ACTIVITY_NEW_TASK, which Android
                                // requires when the starting context is not an Activity. The
                                // dialog is cleared once the link has been handed off.
                                TextButton(onClick = {
                                    val intent = android.content.Intent(
                                        android.content.Intent.ACTION_VIEW, android.net.Uri.parse(e.ticketUrl),
                                    )
                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                    com.qualerex.team.ui.App.instance.startActivity(intent)
                                    selected = null
                                }) { Text(eventActionLabel(e, l)) }
                            }
                        }
                    },
                    confirmButton = { TextButton({ selected = null }) { Text(t(l, "action.close", "Close")) } },
                )
            }
        }
    }
}

/**
 * Order matters here. The kind is checked before the URL, so a webinar whose link is a mailto
 * address still reads "Join". The mailto test matches the scheme anywhere in the string, not only
 * as a prefix.
 */
private fun eventActionLabel(e: PartnerEventOut, l: Lang): String {
    val kind = e.kind
    val url = e.ticketUrl
    return when {
        kind == "webinar" -> t(l, "eventDetail.join", "Join")
        url.contains("mailto:") -> t(l, "eventDetail.reply", "Reply")
        else -> t(l, "eventDetail.book", "Tickets / book")
    }
}

/**
 * The three mappings below must stay in step. Any kind other than networking or webinar gets the
 * tertiary color and the onsite label.
 */
@Composable
private fun EventKind(value: String, l: Lang, modifier: Modifier = Modifier) {
    val color = when (value) {
        "networking" -> MaterialTheme.colorScheme.primary
        "webinar" -> Color(0xFF58A6FF)
        else -> MaterialTheme.colorScheme.tertiary
    }
    val key = when (value) {
        "networking" -> "eventKind.namur_networking"
        "webinar" -> "eventKind.online_webinar"
        else -> "eventKind.onsite_3rd_party"
    }
    val fallback = when (value) {
        "networking" -> "Namur Networking"
        "webinar" -> "Online Webinar"
        else -> "Onsite Sales Support"
    }
    // The background reuses the label color at 15% alpha, so the chip tint always matches its
    // text.
    Text(
        text = t(l, key, fallback),
        style = MaterialTheme.typography.labelSmall,
        color = color,
        modifier = modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
