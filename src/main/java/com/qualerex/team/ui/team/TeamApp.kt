/*
 * Draws the signed-in team user's app: a bottom bar of up to five tabs, plus full-screen call,
 * meeting and new-meeting views that replace the bar and tabs while they are active. TeamApp owns
 * the navigation state, and the tab screens change it only through the callbacks it passes down,
 * such as join, joinMeeting, newMeeting and the chat-open flag. Each screen loads its data through
 * rememberLoaded handles and draws from their value, problem and loading fields, asking for fresh
 * data with reload. The Clients tab keeps a stack of contact ids to open one client, and a stage
 * change there reloads both that client and the list.
 */
package com.qualerex.team.ui.team

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.Booking
import com.qualerex.team.api.Meeting
import com.qualerex.team.api.Names
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.KeyValue
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.Secondary
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.StagePill
import com.qualerex.team.ui.firstName
import com.qualerex.team.ui.instant
import com.qualerex.team.ui.rememberLoaded
import com.qualerex.team.ui.rememberStack
import com.qualerex.team.ui.calls.CallScreen
import com.qualerex.team.ui.calls.MeetingScreen
import com.qualerex.team.ui.calls.MeetingsSection
import com.qualerex.team.ui.calls.NewMeetingScreen
import com.qualerex.team.ui.theme.os
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// Bottom bar tabs: Today, Clients, Messages, Referrals (left out for users
/// who don't see referrals) and Me.
enum class TeamTab(val title: String) {
    /**
     * Declaration order is the bar's left-to-right order, because TeamApp builds its tab list from
     * entries; title is the label under each icon.
     */
    Today("Today"),
    Clients("Clients"),
    Messages("Messages"),
    Referrals("Referrals"),
    Me("Me"),
}

/**
 * Chooses between the full-screen flows and the tabbed Scaffold on every recomposition, based on
 * the state declared below.
 */
@Composable
fun TeamApp(model: AppModel) {
    // With no signed-in user nothing is drawn at all.
    val me = model.me ?: return
    // Messages is the first tab shown, and the chosen tab is kept across activity recreation by
    // rememberSaveable.
    var tab by rememberSaveable { mutableStateOf(TeamTab.Messages) }
    // Referrals is dropped from the bar when me.seesReferrals is false; every other tab is always
    // present.
    val tabs = TeamTab.entries.filter { it != TeamTab.Referrals || me.seesReferrals }
    // inCall and inMeeting use plain remember, so unlike tab and making they are not kept across
    // activity recreation.
    var inCall by remember { mutableStateOf<Booking?>(null) }
    var inMeeting by remember { mutableStateOf<Meeting?>(null) }
    var making by rememberSaveable { mutableStateOf(false) }
    // Set by the messages screen; hides the bottom bar while a chat is open.
    var chatOpen by remember { mutableStateOf(false) }

    // The order of these checks sets precedence: a call wins over a meeting, which wins over the
    // new-meeting form. Each one returns before the Scaffold, so no bottom bar is shown, and its
    // close callback clears the state to go back to the tabs.
    inCall?.let {
        CallScreen(model, it) { inCall = null }
        return
    }
    inMeeting?.let {
        MeetingScreen(model, it) { inMeeting = null }
        return
    }
    if (making) {
        // The first lambda cancels. The trailing one receives the meeting and an ok flag, and only
        // when ok is true does the app open that meeting straight away.
        NewMeetingScreen(model, { making = false }) { m, ok ->
            making = false
            if (ok) inMeeting = m
        }
        return
    }

    // The bar is left out while a chat is open, using the flag that MessagesScreen reports.
    Scaffold(
        bottomBar = {
            if (!chatOpen) NavigationBar {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = {
                            val unread = if (t == TeamTab.Messages) {
                                // Only the Messages tab gets a count, the sum of team and client
                                // unread, so 2 and 3 show a badge of 5; every other tab gets 0,
                                // which draws no badge.
                                model.messaging.unread.team + model.messaging.unread.clients
                            } else {
                                0
                            }
                            BadgedBox(badge = {
                                if (unread > 0) Badge { Text("$unread") }
                            }) {
                                Icon(
                                    when (t) {
                                        TeamTab.Today -> Icons.Filled.Today
                                        TeamTab.Clients -> Icons.Filled.Groups
                                        TeamTab.Messages -> Icons.AutoMirrored.Filled.Chat
                                        TeamTab.Referrals -> Icons.Filled.Handshake
                                        TeamTab.Me -> Icons.Filled.Person
                                    },
                                    contentDescription = null,
                                )
                            }
                        },
                        label = { Text(t.title) },
                    )
                }
            }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding())) {
            // Only the Scaffold's bottom padding is applied, keeping content above the bar; each
            // tab's Screen handles its own top.
            when (tab) {
                TeamTab.Today -> TodayScreen(
                    model,
                    join = { inCall = it },
                    joinMeeting = { inMeeting = it },
                    newMeeting = { making = true },
                )
                TeamTab.Clients -> ClientsScreen(model)
                TeamTab.Messages -> MessagesScreen(model) { chatOpen = it }
                TeamTab.Referrals -> ReferralsScreen(model)
                TeamTab.Me -> MeScreen(model)
            }
        }
    }
}

// -- Today --------------------------------------------------------------------

@Composable
private fun TodayScreen(
    model: AppModel,
    join: (Booking) -> Unit,
    joinMeeting: (Meeting) -> Unit,
    newMeeting: () -> Unit,
) {
    // Bookings and meetings load independently; only the bookings load drives the screen's loading
    // indicator.
    val bookings = rememberLoaded(model) { model.api.bookings("upcoming") }
    val meetings = rememberLoaded(model) { model.api.meetings() }
    // Re-poll meetings once a minute while this screen is shown.
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes before the reload, so the first refresh happens a minute after the
            // screen appears. The loop stops when the Today tab leaves composition and starts
            // again when it returns; bookings are not re-polled.
            delay(60_000)
            meetings.reload()
        }
    }
    Screen(
        "Today",
        loading = bookings.loading,
        onReload = { bookings.reload(); meetings.reload() },
    ) {
        SectionHeader("Hello, ${firstName(model.me?.name)}")

        // The meetings section is drawn before the bookings checks, so it still shows while
        // bookings are loading or have failed.
        MeetingsSection(
            model,
            meetings,
            newMeeting,
            joinMeeting,
        )
        bookings.problem?.let { Problem(it) }

        val items = bookings.value
        // A null value with no problem means the bookings are still loading; with a problem only
        // the problem is shown. Either way return@Screen skips the rest, including the closing
        // note.
        if (items == null) {
            if (bookings.problem == null) Loading()
            return@Screen
        }
        SectionHeader("Upcoming calls \u00b7 ${items.size}")
        if (items.isEmpty()) {
            EmptyLine("No calls booked.")
        } else {
            RowGroup {
                items.forEachIndexed { i, b ->
                    if (i > 0) Divide()
                    // Null parts drop out of the subtitle, and the adviser appears only for
                    // admins, giving for example "time · Video · country".
                    ListRow(
                        title = b.contactName,
                        subtitle = listOfNotNull(
                            instant(b.startsAt, time = true),
                            if (b.kind == "video") "Video" else "Phone",
                            b.contactCountry,
                            b.adviser.takeIf { model.me?.isAdmin == true },
                        ).joinToString(" \u00b7 "),
                        leading = if (b.kind == "video") Icons.Outlined.Videocam else Icons.Outlined.Call,
                        chevron = false,
                        trailing = {
                            if (b.status != "confirmed") {
                                // A booking that is not confirmed shows its status with the first
                                // letter capitalised, so "pending" becomes "Pending". A confirmed
                                // booking shows Join only inside the window that canJoin checks,
                                // and nothing otherwise.
                                StagePill(
                                    b.status.replaceFirstChar { it.uppercase() },
                                    inverted = true,
                                )
                            } else if (canJoin(b)) {
                                Button(onClick = { join(b) }) { Text("Join") }
                            }
                        },
                    )
                }
            }
        }
        Note("A video call opens 15 minutes before it starts. Calls are encrypted end to end.")
    }
}

/// Join from 15 minutes before the start to 30 minutes after the end.
private fun canJoin(b: Booking, now: Instant = Instant.now()): Boolean {
    // Only confirmed video bookings can ever be joined; phone bookings never get a Join button.
    if (b.kind != "video" || b.status != "confirmed") return false
    // A start or end that Instant.parse rejects makes the result false instead of throwing.
    val start = runCatching { Instant.parse(b.startsAt) }.getOrNull() ?: return false
    val end = runCatching { Instant.parse(b.endsAt) }.getOrNull() ?: return false
    // Both ends of the window are inclusive: for a booking from 10:00 to 10:30, Join is allowed
    // from 09:45 through 11:00.
    return !now.isBefore(start.minusSeconds(15 * 60)) && !now.isAfter(end.plusSeconds(30 * 60))
}

// -- Clients ------------------------------------------------------------------

@Composable
private fun ClientsScreen(model: AppModel) {
    // The top of the stack is the open client's id; popping it returns to the list, and an empty
    // stack shows the list.
    val stack = rememberStack<String>()
    // The list is loaded before the early return below, so it stays in composition and is not
    // refetched while a client is open.
    val list = rememberLoaded(model) { model.api.contacts() }
    stack.lastOrNull()?.let { id ->
        ClientScreen(model, id, onBack = { stack.removeAt(stack.lastIndex) }, onChanged = { list.reload() })
        return
    }
    var search by rememberSaveable { mutableStateOf("") }
    Screen("Clients", onReload = { list.reload() }, loading = list.loading) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
            singleLine = true,
            label = { Text("Search") },
        )
        list.problem?.let { Problem(it) }
        val items = list.value
        if (items == null) {
            if (list.problem == null) Loading()
            return@Screen
        }
        // The search is trimmed and case-insensitive, and matches a substring of name, email,
        // country or owner, skipping nulls; "  ANNA " matches "Joanna".
        val q = search.trim().lowercase()
        val visible = if (q.isEmpty()) items else items.filter {
            listOfNotNull(it.name, it.email, it.country, it.owner).any { s -> s.lowercase().contains(q) }
        }
        if (visible.isEmpty()) {
            // The no-match message quotes the search as typed, before trimming.
            EmptyLine(if (q.isEmpty()) "No clients yet." else "No one matches “$search”.")
        }
        // Grouped by stage and sorted by name.
        Names.getStages().forEach { (key, label) ->
            val group = visible.filter { it.stage == key }.sortedBy { it.name }
            // Stages with no visible clients get no header. A client whose stage is not among
            // Names.getStages() is never listed.
            if (group.isEmpty()) return@forEach
            // Each header is the stage label followed by its count, joined with a middle dot.
            SectionHeader("$label · ${group.size}")
            RowGroup {
                group.forEachIndexed { i, c ->
                    if (i > 0) Divide()
                    // When country, owner and app status are all absent, the subtitle becomes null
                    // instead of an empty string.
                    ListRow(
                        title = c.name,
                        subtitle = listOfNotNull(
                            c.country,
                            c.owner.takeIf { model.me?.isAdmin == true },
                            "In the app".takeIf { c.appActive },
                        ).joinToString(" \u00b7 ").ifEmpty { null },
                        onClick = { stack.add(c.id) },
                    )
                }
            }
        }
    }
}

/**
 * Shows one contact's details and lets the user move the contact to another stage.
 */
@Composable
private fun ClientScreen(model: AppModel, id: String, onBack: () -> Unit, onChanged: () -> Unit) {
    // The load is keyed on id, so opening a different client fetches that contact.
    val contact = rememberLoaded(model, id) { model.api.contact(id) }
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    // Holds a stage-change failure. It is shown in place of contact.problem, and it is cleared by
    // a reload or a successful move.
    var error by remember { mutableStateOf<String?>(null) }

    val c = contact.value
    // The title is "Client" until the contact has loaded.
    Screen(c?.name ?: "Client", onBack = onBack, loading = contact.loading, onReload = { error = null; contact.reload() }) {
        (error ?: contact.problem)?.let { Problem(it) }
        val person = contact.value
        if (person == null) {
            if (contact.problem == null) Loading()
            return@Screen
        }
        OsCard(Modifier.padding(top = 12.dp)) {
            Text(person.name, style = MaterialTheme.typography.headlineSmall, color = os.ink)
            Text(Names.stage(person.stage), color = os.ink2)
        }

        SectionHeader("Details")
        RowGroup {
            KeyValue("Email", person.email)
            // Email is always first and each optional row brings its own divider, so dividers fall
            // only between rows; Office is always last.
            person.phone?.let { Divide(); KeyValue("Phone", it) }
            person.country?.let { Divide(); KeyValue("Country", it) }
            person.owner?.let { Divide(); KeyValue("Adviser", it) }
            person.source?.let { Divide(); KeyValue("Came from", it) }
            Divide(); KeyValue("Office", Names.office(person.firmId))
        }

        SectionHeader("Stage")
        Secondary("Move to another stage", onClick = { menuOpen = true })
        // Every stage is listed and the current one is marked with a check; picking the current
        // stage only closes the menu.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            Names.getStages().forEach { (key, label) ->
                DropdownMenuItem(
                    text = { Text(if (person.stage == key) "$label ✓" else label) },
                    onClick = {
                        menuOpen = false
                        if (person.stage != key) {
                            scope.launch {
                                // A failed call is caught and its message, or a fallback, is
                                // shown. On success the contact is reloaded and onChanged
                                // refreshes the Clients list.
                                runCatching { model.api.setStage(person.id, key) }
                                    .onSuccess { error = null; contact.reload(); onChanged() }
                                    .onFailure { error = it.message ?: "Could not move this client." }
                            }
                        }
                    },
                )
            }
        }
        Note("Holdings, documents and messages are on the iPhone app and the web console for now.")
    }
}

// -- Me -----------------------------------------------------------------------

@Composable
private fun MeScreen(model: AppModel) {
    // With no signed-in user the Me tab draws nothing.
    val me = model.me ?: return
    val scope = rememberCoroutineScope()
    val notes = rememberLoaded(model) { model.api.notifications() }

    Screen("Me", onReload = { notes.reload() }, loading = notes.loading) {
        OsCard(Modifier.padding(top = 12.dp)) {
            Text(me.name, style = MaterialTheme.typography.headlineSmall, color = os.ink)
            // The role is capitalised, and the office name is added only when firmId is set.
            Text(
                listOfNotNull(me.role.replaceFirstChar { it.uppercase() }, me.firmId?.let { Names.office(it) })
                    .joinToString(" \u00b7 "),
                color = os.ink2,
            )
            Text(me.email, color = os.ink3)
        }

        // A list that has not loaded is treated as empty, and "Loading…" is shown in place of
        // "Nothing new.", or only the problem when loading failed.
        val items = notes.value ?: emptyList()
        SectionHeader("Notifications")
        notes.problem?.let { Problem(it) }
        if (items.isEmpty()) {
            if (notes.problem == null) EmptyLine(if (notes.value == null) "Loading…" else "Nothing new.")
        } else {
            RowGroup {
                // At most the first 30 notifications are listed.
                items.take(30).forEachIndexed { i, n ->
                    if (i > 0) Divide()
                    // The type is split at its first dot, so "booking.status_changed" gives the
                    // area "Booking" and the fallback title "Status changed". A type with no dot
                    // gives the whole type for both.
                    val area = n.type.substringBefore('.').replaceFirstChar { it.uppercase() }
                    // The title prefers payload.title, then payload.name, and only then is it
                    // built from the type.
                    val title = n.payload.title ?: n.payload.name
                        ?: n.type.substringAfter('.').replace('_', ' ').replaceFirstChar { it.uppercase() }
                    ListRow(
                        title = title,
                        subtitle = listOfNotNull(area, instant(n.createdAt, time = true)).joinToString(" \u00b7 "),
                        leading = null,
                        chevron = false,
                        // An unread item gets a "New" pill at its trailing edge.
                        trailing = {
                            if (n.readAt == null) StagePill("New")
                        },
                    )
                }
            }
        }
        // The button appears when any loaded notification is unread, including ones past the first
        // 30.
        if (items.any { it.readAt == null }) {
            // A failed mark-all call is ignored, and the list is reloaded either way.
            TextButton(onClick = { scope.launch { runCatching { model.api.readAllNotifications() }; notes.reload() } }) {
                Text("Mark all as read")
            }
        }

        // Sign out is left to AppModel.signOut.
        Secondary("Sign out", onClick = { model.signOut() }, modifier = Modifier.padding(top = 28.dp))
    }
}
