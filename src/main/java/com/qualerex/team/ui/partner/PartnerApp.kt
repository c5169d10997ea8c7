/*
 * Partner-facing part of the app: a scaffold with five bottom tabs (home dashboard, referrals,
 * client introduction form, share links and account). PartnerApp first loads the partner profile
 * into model.partner and shows a spinner until it exists. It then keeps the selected tab and a
 * pending referral id as state and passes both to the tab screens. Home can open a referral by
 * setting that id and switching tabs, and the Referrals screen clears the id once it has opened
 * it. Each screen reads its data through rememberLoaded, showing its problem, a loading indicator
 * or the content. The terms dialog and the introduction form send their changes through model.api.
 */
package com.qualerex.team.ui.partner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.qualerex.team.AppModel
import com.qualerex.team.ui.Screen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.rememberLoaded
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontFamily
import com.qualerex.team.api.Activity
import com.qualerex.team.api.PartnerDashboard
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
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.qualerex.team.ui.rememberStack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.ui.text.font.FontWeight
import com.qualerex.team.api.Names
import com.qualerex.team.api.PartnerReferralDetail
import com.qualerex.team.ui.Note
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import com.qualerex.team.api.PartnerLinks
import com.qualerex.team.ui.firstName
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Share
import com.qualerex.team.ui.share

@Composable
fun PartnerApp(model: AppModel) {
    // Keyed on Unit, so the effect runs once when PartnerApp enters composition, and only fetches
    // when no profile is cached yet. A failure goes to model.problem and leaves partner null, so
    // the spinner below stays in place.
    LaunchedEffect(Unit) { if (model.partner == null) runCatching { model.partner = model.api.partnerMe() }.onFailure { model.problem(it) } }
    // Returns early with a spinner screen while no profile exists, so none of the tab state below
    // is created until the profile is set.
    val me = model.partner ?: return Screen("Example Portal") { CircularProgressIndicator() }
    // rememberSaveable keeps the chosen tab across configuration changes. The heading override
    // below uses plain remember, so it is not kept.
    val tab = rememberSaveable { mutableStateOf(PTab.Home) }
    // Heading set by sub-pages; null falls back to the tab title.
    val topLabel = remember { mutableStateOf<String?>(null) }
    // The referral that home asks the Referrals tab to open.
    val selectedReferral = remember { mutableStateOf<String?>(null) }
    // Only the bottom padding from the scaffold is applied to the body, in partnerAppContent; the
    // screens are left to handle the top themselves.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // One navigation item per PTab entry, in declaration order. The icon `when` has no
                // else branch, so adding a tab without an icon here fails to compile.
                PTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab.value == t,
                        onClick = { tab.value = t },
                        icon = { Icon(when (t) {
                            PTab.Home -> Icons.Filled.Home; PTab.Referrals -> Icons.Filled.Groups
                            PTab.Introduce -> Icons.Filled.PersonAdd; PTab.Links -> Icons.Filled.Link
                            PTab.Account -> Icons.Filled.AccountCircle }, null) },
                        label = { Text(t.title) }
                    )
                }
            }
        }
    ) { pad ->
        partnerAppContent(model, me, tab, selectedReferral, pad)
    }
}

// Body of the partner scaffold: shows the screen for the selected tab.
@Composable
private fun partnerAppContent(
    model: AppModel,
    me: PartnerMe,
    selectedTab: MutableState<PTab>,
    selectedReferral: MutableState<String?>,
    pad: PaddingValues,
) = Column(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding())) {
    // Only the selected tab's screen is composed. Plain `remember` state inside a screen, such as
    // the form fields on the introduce tab, is therefore lost when the user switches away.
    when (selectedTab.value) {
        // The referral id is stored before the tab changes, so ReferralsScreen already receives it
        // as `initial` the first time it is composed.
        PTab.Home -> HomeScreen(
            model, me,
            open = { id -> selectedReferral.value = id; selectedTab.value = PTab.Referrals },
            introduce = { selectedTab.value = PTab.Introduce },
        )
        // `consumed` resets the shared id to null. The LaunchedEffect in ReferralsScreen then
        // re-runs with null and does nothing, so the opened detail stays on its stack.
        PTab.Referrals -> ReferralsScreen(model, selectedReferral.value, consumed = { selectedReferral.value = null })
        // Unlike the other tabs, the introduce form is wrapped in Screen here. The partner links
        // it needs for the adviser list are loaded at this level.
        PTab.Introduce -> Screen("Introduce a client") { IntroduceScreen(me, rememberLoaded(model) { model.api.partnerLinks() }, model) }
        PTab.Links -> LinksScreen(model)
        PTab.Account -> AccountScreen(model, me)
    }
}

/**
 * Re-fetches the partner profile into the model; failures are ignored.
 */
suspend fun AppModel.reloadPartner() {
    // `partner` is set only after `partnerMe` returns, so a failed fetch leaves the stored
    // profile unchanged.
    runCatching { partner = api.partnerMe() }
}

@Composable
private fun HomeScreen(model: AppModel, me: PartnerMe, open: (String) -> Unit, introduce: () -> Unit) {
    // Dashboard numbers come from their own request. The partner profile `me` comes from the
    // model, so the header cards show even before the dashboard arrives.
    val dash = rememberLoaded(model) { model.api.partnerDashboard() }
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not just a delegated var, so homeScreenContent can open the
    // dialog that this function draws.
    val terms = remember { mutableStateOf(false) }
    var showTerms by terms
    // Reload refreshes the dashboard and, in a separate coroutine, the partner profile. Only the
    // dashboard's state drives the loading indicator.
    Screen("Acme Portal", loading = dash.loading, onReload = { dash.reload(); scope.launch { model.reloadPartner() } }) {
        homeScreenContent(dash, me, introduce, terms, onRowClick = { open(it.referralId) })
    }
    // Drawn outside Screen so the dialog is not part of the scrolling content; closing it only
    // resets the flag.
    if (showTerms) {
        TermsDialog(model, me, close = { showTerms = false })
    }
}

/* ---------- Home ---------- */

@Composable
private fun ColumnScope.homeScreenContent(
    loaded: Loaded<PartnerDashboard>,
    me: PartnerMe,
    onIntroduce: () -> Unit,
    showTerms: MutableState<Boolean>,
    onRowClick: (Activity) -> Unit
) {
    // A load problem is shown first and does not stop the profile cards below from rendering.
    loaded.problem?.let { Problem(it) }
    OsCard(modifier = Modifier.padding(top = 12.dp)) {
        Text(me.company, style = MaterialTheme.typography.headlineSmall, color = os.ink)
        Text("Partner ID ${me.code}", color = os.ink2, fontFamily = FontFamily.Monospace)
        if (me.isMember) Text("Team member", style = MaterialTheme.typography.bodySmall, color = os.ink3)
    }
    // A professional first has to hold the current terms, then be approved for the network
    if (me.termsOutdated && me.kind == "professional") {
        OsCard(modifier = Modifier.padding(top = 10.dp)) {
            // accepted == null means these terms were never accepted, so the wording asks for a
            // first acceptance, not a re-acceptance.
            Text(
                if (me.terms.accepted == null) "Accept the introducer terms"
                else "The introducer terms have changed",
                style = MaterialTheme.typography.titleMedium, color = os.ink
            )
            // Members get no accept button here: the text tells them their firm's admin has to
            // accept.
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
                // Sets the shared flag that HomeScreen watches to show TermsDialog.
                Primary("Read and accept") { showTerms.value = true }
            }
        }
    } else if (me.kind == "professional" && !me.networkApproved) {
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
        // The note line appears only for a positive count: with thisMonth = 3 the tile reads "3
        // this month", and with 0 the note is null and Tile draws no third line.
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
    // Three outcomes: activity rows when there are any, the empty-state prompt when nothing was
    // ever introduced, and nothing below the tiles when total > 0 but the activity list is empty.
    if (dash.activity.isNotEmpty()) {
        SectionHeader("Latest")
        RowGroup {
            dash.activity.forEachIndexed { i, a ->
                if (i > 0) Divide()
                // The subtitle joins the stage name, a non-blank detail and the time with " · ". A
                // blank or null detail is dropped, so "Meeting booked · · 2h ago" cannot occur.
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
        EmptyLine("No introductions yet. Share one of your links, or introduce a client yourself.")
        // Switches to the Introduce tab through the callback that partnerAppContent supplied.
        Primary("Introduce a client", modifier = Modifier.padding(top = 12.dp), onClick = { onIntroduce() })
    }
}

@Composable
private fun Tile(label: String, value: String, note: String?, modifier: Modifier) {
    // The order of the modifiers matters: clip comes before background so the fill takes the
    // rounded shape, and padding comes after background so the text sits inside the coloured area.
    Column(
        modifier.clip(RoundedCornerShape(22.dp)).background(MaterialTheme.colorScheme.surfaceContainer).padding(14.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        Text(label, color = os.ink2, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = os.ink, style = MaterialTheme.typography.headlineSmall)
        if (note != null) Text(note, color = os.ink3, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The content partner's terms. A failed acceptance is shown inside the dialog instead of crashing the app.
 */
@Composable
private fun TermsDialog(model: AppModel, me: PartnerMe, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds the last acceptance error. It is drawn at the end of the scrolling text, so the dialog
    // stays open with the message visible.
    val error = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = close,
        title = { Text("شروط شريك المحتوى") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Version ${me.terms.current}",
                    color = os.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The points are numbered from 1 in list order.
                me.termsPoints.forEachIndexed { index, point ->
                    Text("${index + 1}. $point")
                }
                val accepted = me.terms.acceptedAt
                // The "accepted on" line shows only when an acceptance exists and is for the
                // current version. After a version change the old date is hidden.
                if (accepted != null && !me.termsOutdated) {
                    val who = if (me.terms.byFirm) "Your firm accepted" else "You accepted"
                    Text("$who these on ${instant(accepted)}.", color = os.ink2)
                }
                error.value?.let { Text(it, color = os.ink2) }
            }
        },
        confirmButton = {
            // The accept button shows while the terms are not accepted yet, or when a new version needs acceptance
            val canAccept = me.terms.acceptedAt == null || me.termsOutdated
            if (canAccept) {
                // The coroutine belongs to the dialog's composition scope, so it is cancelled if
                // the dialog leaves composition before the call finishes.
                TextButton(
                    onClick = {
                        scope.launch {
                            // Accepts the version on display, not whatever version was
                            // accepted before. The dialog stays open on failure and shows the message.
                            acceptTermsPartner(model, me, close, error)
                        }
                    },
                ) {
                    // The label depends on whether any acceptance exists: one text for a first
                    // acceptance, another for accepting a new version.
                    val firstTime = me.terms.acceptedAt == null
                    Text(if (firstTime) "أقبل الشروط" else "أقبل الإصدار الجديد")
                }
            }
        },
        dismissButton = {
            if (me.terms.acceptedAt != null && !me.termsOutdated) {
                // The close button appears only once the current version is accepted. Until then
                // the dialog can still be dismissed through onDismissRequest, for example with
                // back or an outside tap.
                TextButton(onClick = close) { Text("إغلاق") }
            }
        },
    )
}

@Composable
private fun TermsDialogShort(model: AppModel, me: PartnerMe, onDone: () -> Unit) {
    // A compact variant: members and partners with current terms get only a close button,
    // non-members with outdated terms get accept and "not now".
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            // Outdated terms must be accepted by non-members; otherwise the dialog only closes.
            if (me.termsOutdated && !me.isMember) {
                TextButton(onClick = {
                    scope.launch {
                        // onDone runs only after acceptTerms returns without throwing. An
                        // exception keeps the dialog open with its message.
                        try {
                            model.api.acceptTerms(me.terms.current)
                            onDone()
                        } catch (e: Exception) {
                            // Some exceptions carry no message, so a fixed fallback text is used.
                            error.value = e.message ?: "Could not record acceptance."
                        }
                    }
                }) { Text("Accept") }
            } else {
                TextButton(onClick = onDone) { Text("Close") }
            }
        },
        dismissButton = {
            if (me.termsOutdated && !me.isMember) {
                TextButton(onClick = onDone) { Text("Not now") }
            }
        },
        title = { Text("Partner Terms") },
        text = {
            Text(error.value ?: "The Terms have changed. You need to accept the updated Terms before viewing or managing Referrals.")
        },
    )
}

@Composable
private fun ReferralsScreen(model: AppModel, initial: String?, consumed: () -> Unit) {
    // A stack of referral ids: the last one is the detail on screen, and an empty stack shows the
    // list.
    val stack = rememberStack<String>()
    // Open the requested referral once, then tell the caller it was handled.
    LaunchedEffect(initial) {
        if (initial != null) {
            // Cleared before pushing so a referral opened from Home is the only entry, and going
            // back returns straight to the list.
            stack.clear()
            stack.add(initial)
            consumed()
        }
    }
    // Declared before the early return below, so this call is made on every composition, whether
    // or not a detail is open.
    val loaded = rememberLoaded(model) { model.api.partnerReferrals() }
    // While the stack is not empty, the detail for the top id replaces the list. Its back action
    // pops one entry.
    stack.lastOrNull()?.let { view ->
        ReferralDetail(model, view) { stack.removeAt(stack.lastIndex) }
        return
    }
    Screen("Referrals", loading = loaded.loading, onReload = { loaded.reload() }) {
        ReferralsList(loaded, stack)
    }
}

// Content of the referral detail screen, with its stage progress and timeline sections.
@Composable
fun ColumnScope.ReferralDetailScreen(loaded: Loaded<PartnerReferralDetail>) {
    // Same pattern as the other screens: a problem is shown, a loading indicator only when there
    // is no problem, and nothing else until the value exists.
    loaded.problem?.let { Problem(it) }
    val d = loaded.value
    if (d == null) {
        if (loaded.problem == null) Loading()
        return
    }
    OsCard(Modifier.padding(top = 12.dp)) {
        Text(d.client, color = os.ink, style = MaterialTheme.typography.headlineSmall)
        // Missing parts are dropped; the adviser gets an "Adviser: " prefix, so an office and
        // adviser with no channel give "Office · Adviser: Name".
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
    // Index of the referral's stage among the (key, label) pairs, or -1 when it is not listed. For
    // example, with stages [a, b, c] and stage b, current is 1.
    val current = Names.getPartnerStages().indexOfFirst { it.first == d.stage }
    RowGroup {
        Names.getPartnerStages().forEachIndexed { i, stage ->
            if (i > 0) Divide()
            // A timestamp for a stage marks it done even when it lies past the current stage.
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
                    reached?.let { instant(it) } ?: if (done) "Done" else "Not yet",
                    color = os.ink2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // A separate card for this stage key, showing the close reason when there is one.
    if (d.stage == "not_proceeding") {
        OsCard(Modifier.padding(top = 10.dp)) {
            Text("Not proceeding", color = os.ink, style = MaterialTheme.typography.titleMedium)
            d.closeReason?.let { Text(it, color = os.ink2) }
        }
    }

    if (d.timeline.isNotEmpty()) {
        SectionHeader("What happened")
        RowGroup {
            // Drawn in reverse of the list order, so the last timeline entry appears at the top.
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

@Composable
private fun IntroduceScreen(me: PartnerMe, loaded: Loaded<PartnerLinks>, model: AppModel) {
    // Each field keeps its MutableState object and a delegated var. The objects are handed to
    // introduceClient so it can read and reset them, and the vars serve the form itself.
    val fullNameState = remember { mutableStateOf("") }
    var fullName by fullNameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val countryState = remember { mutableStateOf("") }
    var country by countryState
    // Defaults to the first office the partner belongs to. With no offices the key is empty, and
    // canSubmit stays false.
    val officeKeyState = remember { mutableStateOf(me.offices.firstOrNull()?.office ?: "") }
    var officeKey by officeKeyState
    val adviserKeyState = remember { mutableStateOf("") }
    var adviserKey by adviserKeyState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val agreedToIntroState = remember { mutableStateOf(false) }
    var agreedToIntro by agreedToIntroState
    val agreedToUpdatesState = remember { mutableStateOf(true) }
    var agreedToUpdates by agreedToUpdatesState
    val confirmedState = remember { mutableStateOf<String?>(null) }
    var confirmed by confirmedState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()
    // The email check only looks for an "@": for example "a@b" with name "Ann" and an office
    // chosen passes once the consent box is ticked. While busy the button is disabled, which
    // blocks a second submission.
    val canSubmit = !busy && agreedToIntro && officeKey.isNotEmpty() &&
        email.contains("@") && fullName.isNotBlank()

    // The confirmation from the last successful submission stays above the form until
    // introduceClient changes it.
    confirmed?.let {
        OsCard(Modifier.padding(top = 12.dp)) {
            Text("✓ $it", color = os.acc)
        }
    }

    SectionHeader("The client")
    Field("Full name", fullName) { fullName = it }
    Field("Email address", email, KeyboardType.Email) { email = it }
    Field("Phone (optional)", phone, KeyboardType.Phone) { phone = it }
    Field("Country they live in (optional)", country) { country = it }

    SectionHeader("Who they’ll meet")
    // Looks the office up by key; a key that matches no office shows "Choose".
    val office = me.offices.firstOrNull { it.office == officeKey }
    Picker(
        label = "Office",
        value = office?.let { "${it.name} · ${it.country}" } ?: "Choose",
        options = me.offices.map { it.office to "${it.name} · ${it.country}" },
        onSelect = {
            officeKey = it
            adviserKey = ""   // an adviser from another office would not fit
        },
    )
    // Empty while the links are loading or after they failed, so the picker then offers only the
    // "whoever is free" option.
    val advisers = loaded.value?.advisers.orEmpty()
        .filter { it.office == officeKey }
    val adviser = advisers.firstOrNull { it.key == adviserKey }
    Picker(
        label = "Adviser",
        value = adviser?.name ?: "Whoever is free first",
        options = listOf("" to "Whoever is free first") +
            advisers.map { it.key to it.name },
        onSelect = { adviserKey = it },
    )
    Field("A note for the adviser (optional)", note) { note = it }

    SectionHeader("Consent")
    Tick(
        "The client agreed to be introduced and contacted by Harborline",
        agreedToIntro,
    ) { agreedToIntro = it }
    Tick(
        "The client agreed that Harborline may tell me how their case is going",
        agreedToUpdates,
    ) { agreedToUpdates = it }

    Note(
        "We email the client an invitation to book. You make introductions only: " +
            "all advice comes from Harborline advisers.",
    )

    problem?.let { Problem(it) }
    Primary(
        "Introduce ${if (fullName.isBlank()) "the client" else firstName(fullName)}",
        enabled = canSubmit,
        Modifier.padding(top = 16.dp),
    ) {
        // Set before launching so the button is disabled at once. The previous problem is cleared
        // so a stale error does not hide a new result.
        busy = true
        problem = null
        scope.launch {
            introduceClient(model, fullNameState, emailState, officeKeyState, agreedToUpdatesState, phoneState, countryState,
                adviserKeyState, noteState, confirmedState, agreedToIntroState, problemState, busyState)
            // Reads the problem state after introduceClient returns; only a submission that left
            // no problem triggers the partner-home reload.
            if (problem == null) reloadPartnerHome(model)
        }
    }
}

@Composable
private fun Field(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // Single-line input with the given keyboard type, a hint to the soft keyboard only. No
    // validation happens here.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

@Composable
private fun Picker(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    // Open state is local to each Picker, so the office and adviser pickers open independently.
    var open by remember { mutableStateOf(false) }
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { open = true },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(label, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = os.mut1)
            Text(value, fontSize = 15.sp, color = os.ink1)
        }
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text(label) },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // Each option is (key, display text); the key is what onSelect receives.
                    options.forEach { (key, text) ->
                        Text(
                            text,
                            fontSize = 15.sp,
                            color = os.ink,
                            modifier =
                                Modifier.fillMaxWidth()
                                    .clickable {
                                        // The key is reported before the dialog closes, so the new
                                        // value is in place by the next composition.
                                        onSelect(key)
                                        open = false
                                    }
                                    .padding(vertical = 8.dp),
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun Tick(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The checkbox owns no state; the caller's value and callback decide what is ticked.
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(
            text,
            fontSize = 14.sp,
            color = os.ink,
            modifier = Modifier.padding(top = 13.dp),
        )
    }
}

@Composable
private fun CompactField(label: String, value: String, type: KeyboardType = KeyboardType.Text, set: (String) -> Unit) =
    OutlinedTextField(value, set, Modifier.fillMaxWidth().padding(bottom = 8.dp), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = type))

@Composable
private fun MenuPicker(title: String, shown: String, options: List<Pair<String, String>>, choose: (String) -> Unit) {

    // Per-instance flag for the dropdown, reset on dismiss or on choosing an item.
    val expanded = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {

        Text(title, color = os.ink3, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 6.dp))

        // The button shows the caller's current display text and opens the menu.
        TextButton({ expanded.value = true }) { Text(shown) }

        // Each option is (value, display name); picking one closes the menu and reports the value.
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { (value, name) ->
                DropdownMenuItem({ Text(name) }, { expanded.value = false; choose(value) })
            }
        }
    }
}

@Composable
private fun InlineTick(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label sits next to the checkbox but is not itself clickable; only the box toggles.
        Checkbox(checked = checked, onCheckedChange = onChange); Text(label, color = os.ink)
    }

/**
 * Month abbreviation, day, year and 12-hour time, fixed to the US locale so month names do not
 * follow the device language.
 */
private val WebinarDate = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)

@Composable
private fun LinksScreen(model: AppModel) {
    val links = rememberLoaded(model) { model.api.partnerLinks() }
    val webinars = rememberLoaded(model) { model.api.partnerWebinars() }
    val ctx = LocalContext.current
    // Holds (office key, adviser key, title) for the QR dialog: non-null shows it, and the
    // dialog's close resets it to null.
    var qr by remember { mutableStateOf<Triple<String, String?, String>?>(null) }
    val l = links.value

    // The loading indicator follows only the links request, but reload refreshes both links and
    // webinars.
    Screen("Links", loading = links.loading, onReload = { links.reload(); webinars.reload() }) {
        links.problem?.let { Problem(it) }
        // The return leaves only the Screen content lambda, so the QR dialog below is still
        // composed.
        if (l == null) { if (links.problem == null) Loading(); return@Screen }

        // Identity strip
        OsCard(Modifier.padding(top = 12.dp)) {
            Text("Partner ID ${l.code}", color = os.ink, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
            Text("${l.clicksThisMonth} clicks on your links this month", color = os.ink2)
        }

        // Who to send where
        if (l.guide.isNotEmpty()) {
            SectionHeader("Who to send where")
            RowGroup { l.guide.forEachIndexed { i, g ->
                if (i > 0) Divide()
                // The same URL is used for both sharing and opening.
                val url = g.url
                // Tapping the row shares the link with the guide's label, while the trailing
                // button opens the same URL.
                ListRow(g.who, "${g.adviser} · ${g.officeName}", Icons.Outlined.Groups, onClick = { share(ctx, url, g.who) },
                    trailing = { TextButton({ Actions.openLink(ctx, url) }) { Text("Open") } })
            }}
            Note("Tap to share that adviser’s booking link. The office that writes the business pays your share.")
        }

        l.offices.forEach { o ->
            SectionHeader("${o.name} · ${o.country}")
            RowGroup {
                // The booking row falls back to bookingUrl when the share map has no "direct"
                // entry. Missing channels are dropped: with only a "whatsapp" entry, the rows are
                // the booking link and WhatsApp.
                val channels = listOf(
                    Triple("Booking link", Icons.Outlined.CalendarMonth, o.share["direct"] ?: o.bookingUrl),
                    Triple("For WhatsApp", Icons.Outlined.Share, o.share["whatsapp"]),
                    Triple("For LinkedIn", Icons.Outlined.Share, o.share["linkedin"]),
                    Triple("For email", Icons.Outlined.Email, o.share["email"]),
                ).mapNotNull { (title, icon, url) -> url?.let { Triple(title, icon, it) } }
                channels.forEachIndexed { i, (title, icon, url) ->
                    if (i > 0) Divide()
                    // Only the first remaining channel gets the "Tap to share" hint.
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
                    onClick = { share(ctx, a.url, "Book a consultation with ${a.name}") },
                    trailing = { TextButton({ Actions.openLink(ctx, a.url) }) { Text("Open") } })
            }}
        }

        // A webinar request still loading or failed counts as no webinars, so the section is
        // hidden with no message.
        val upcoming = webinars.value ?: emptyList()
        if (upcoming.isNotEmpty()) {
            SectionHeader("Upcoming webinars")
            RowGroup { upcoming.forEachIndexed { i, w ->
                if (i > 0) Divide()
                ListRow(w.title, listOfNotNull(instant(w.startsAt, true), w.adviser).joinToString(" · "),
                    Icons.Outlined.Share, chevron = false, enabled = w.url != null,
                    onClick = { w.url?.let { u -> share(ctx, u, w.title) } })
            }}
        }
    }
    // Drawn outside Screen so the dialog shows over the list; its close callback clears qr.
    qr?.let { (office, adviser, title) ->
        QRDialog(model, office, adviser, title) { qr = null }
    }
}
