/*
 * Builds the partner account screen's body, the introducer-terms dialog, and the parts of the team
 * invite dialog, all driven by MutableState holders that callers pass in. The account content
 * appends AccountPage entries to pages to open sub-pages, sets terms to true to ask for the terms
 * dialog, and flips weeklySummary at once before saving it in the background. TermsDialogPublic
 * keeps its own coroutine scope and problem message, which its confirm button and body share, so a
 * failed acceptance is reported inside the dialog. The invite text fields and the submit button
 * share the nm and em holders.
 */
package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Euro
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.KeyValue
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Secondary
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.percent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Context
import com.qualerex.team.api.MyCase
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.KeyboardType
import com.qualerex.team.api.TeamMember
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.theme.os
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import com.qualerex.team.ui.instant

// The account screen's content and the terms dialog.

/** Revenue share, team, payment details, settings and sign-out. */
@Composable
fun ColumnScope.AccountScreenContent(
    me: PartnerMe,
    model: AppModel,
    problem: MutableState<String?>,
    pages: SnapshotStateList<AccountPage>,
    weeklySummary: MutableState<Boolean>,
    scope: CoroutineScope,
    terms: MutableState<Boolean>,
) {
    // A failed weekly-summary save writes its message into problem, and it shows here above every
    // section until something clears it.
    problemMessage(problem)?.let { Problem(it) }
    // Both money rows appear only when me.seesMoney. Each row appends an AccountPage to pages, and
    // remember(pages) keeps the same click lambda across recompositions while the list object
    // stays the same.
    if (me.seesMoney) {
        SectionHeader("Revenue share")
        RowGroup {
            ListRow(
                "Your shares",
                "Cases, invoices and payments",
                Icons.Outlined.Euro,
                onClick = remember(pages) { { pages.add(AccountPage.Revenue) } },
            )
            Divide()
            ListRow(
                "Payment details",
                "Address, tax ID, bank, self-billing",
                Icons.Outlined.AccountBalance,
                onClick = remember(pages) { { pages.add(AccountPage.Payment) } },
            )
        }
    }
    // Only firm admins see the Team row, whose subtitle names their company.
    if (me.firmAdmin) {
        SectionHeader("Your firm")
        RowGroup {
            ListRow(
                "Team",
                "Colleagues who introduce clients for ${me.company}",
                Icons.Outlined.Groups,
                onClick = remember(pages) { { pages.add(AccountPage.Team) } },
            )
        }
    }
    SectionHeader("Settings")
    RowGroup {
        ListRow(
            "Weekly summary",
            "An email on Monday mornings when something happened",
            trailing = {
                Switch(
                    checked = isWeeklySummaryEnabled(weeklySummary),
                    onCheckedChange = remember(weeklySummary, scope, model) {
                        { enabled ->
                            setWeeklySummaryEnabled(weeklySummary, enabled)
                            // Save the setting in the background; roll back and report on failure
                            scope.launch {
                                // The switch already shows the new value before this runs, because
                                // the state was set just above. setWeeklySummary gets the
                                // requested value together with the state and problem holders.
                                setWeeklySummary(model, enabled, weeklySummary, problem)
                            }
                        }
                    },
                )
            },
        )
        Divide()
        // The subtitle shows "Version X" when terms.accepted is non-null and "Not accepted yet"
        // otherwise. A tap only sets terms to true, and the caller decides when to show the
        // dialog.
        ListRow(
            "Introducer terms",
            me.terms.accepted?.let { v -> "Version $v" } ?: "Not accepted yet",
            onClick = remember { { setIntroducerTermsOpen(terms, true) } },
        )
    }
    SectionHeader("You")
    RowGroup {
        KeyValue("Partner ID", me.code)
        Divide()
        KeyValue("Company", me.company)
        // The Email row and its divider appear only when model.me and its email are both non-null,
        // so no divider is left without a row below it.
        model.me?.email?.let {
            Divide()
            KeyValue("Email", it)
        }
        // The share row needs both conditions: kind must equal "professional" and the partner must
        // not be a member.
        if (me.kind == "professional" && !me.isMember) {
            Divide()
            KeyValue("Your share", "${me.defaultSplit.percent()} of initial commission")
        }
    }
    // Remembering by model keeps one sign-out lambda for as long as the same AppModel is passed
    // in.
    Secondary("Sign out", onClick = remember(model) { { model.signOut() } }, modifier = Modifier.padding(top = 28.dp))
    Note(
        "Qualerex shares with you only the stage of each case, and the client’s name if they agreed. " +
            "Please keep it confidential.",
    )
}

@Composable
fun TermsDialogPublic(model: AppModel, me: PartnerMe, onDismiss: () -> Unit) {
    // The scope belongs to this dialog's composition, so coroutines launched from the confirm
    // button are tied to the dialog's lifetime.
    val scope = rememberCoroutineScope()
    // Each time the dialog enters composition it starts with no problem message. The confirm
    // button writes this holder and the body reads it.
    val problem = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TermsDialogConfirmButton(me, scope, model, onDismiss, problem) },
        title = { Text("Introducer terms") },
        text = { TermsDialogBody(me, problem) },
    )
}

private fun isWeeklySummaryEnabled(state: MutableState<Boolean>): Boolean = state.value

fun setWeeklySummaryEnabled(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }

private fun setIntroducerTermsOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun problemMessage(state: MutableState<String?>): String? = state.value

// Accepts the terms on display while they are not accepted or outdated; otherwise only closes.
@Composable
fun TermsDialogConfirmButton(me: PartnerMe, scope: CoroutineScope, model: AppModel, close: () -> Unit, problem: MutableState<String?>) {
    // Three cases: with acceptedAt null the button accepts; with acceptedAt set and termsOutdated
    // true it also accepts; with acceptedAt set and the terms current it only closes.
    // acceptTermsPublic gets close and problem so it can close the dialog or report a failure.
    if (me.terms.acceptedAt == null || me.termsOutdated) {
        TextButton(onClick = { scope.launch { acceptTermsPublic(model, me, close, problem) } },
            content = AccountScreenSlots.acceptTermsLabel)
    } else {
        TextButton(onClick = close, content = AccountScreenSlots.closeLabelSecond)
    }
}

// The version, its numbered points, who accepted them and when, and a failed acceptance's message.
@Composable
fun TermsDialogBody(me: PartnerMe, problem: MutableState<String?>) {
    Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp)) {
        Text("Version ${me.terms.current}", color = os.ink3, style = MaterialTheme.typography.bodySmall)
        // Points are numbered from one, so index 0 is shown as "1. …".
        me.termsPoints.forEachIndexed { index, point -> Text("${index + 1}. $point") }
        val accepted = me.terms.acceptedAt
        // This condition is the exact opposite of the confirm button's accept condition. The
        // acceptance note therefore appears only when the button just closes, and never next to an
        // accept button.
        if (accepted != null && !me.termsOutdated) {
            val who = if (me.terms.byFirm) "Your firm accepted" else "You accepted"
            // byFirm decides whether the acceptance is credited to the firm or to the partner. The
            // time is formatted with instant().
            Text("$who these on ${instant(accepted)}.", color = os.ink2)
        }
        // Here the body shows whatever message a failed acceptance wrote into problem.
        problem.value?.let { Text(it, color = os.ink2) }
    }
}

// Downloads the case PDF at the given path and shares it; any failure is shown as the case problem.
fun caseDialogOpen(scope: CoroutineScope, ctx: Context, model: AppModel, caseProblem: MutableState<String?>, path: String, name: String): Job =
    scope.launch { try { ctx.shareFile(model.api.bytes(path), name, "application/pdf", true) } catch (e: Exception) { caseProblem.value = model.problem(e) } }

/** Shows the case's product. */
@Composable
private fun MyCase.caseProductText() {
    Text(this.product)
}

@Composable
fun teamScreenContent(
    nm: MutableState<String>,
    em: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "We email them how to sign in.",
            color = os.ink2,
        )
        // Every keystroke writes into nm and em, and teamScreenSubmit reads those same holders to
        // enable its button and send the invite.
        OutlinedTextField(
            value = nm.value,
            onValueChange = { nm.value = it },
            label = { Text("Name") },
        )
        OutlinedTextField(
            value = em.value,
            onValueChange = { em.value = it },
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
    }
}

@Composable
fun teamScreenSubmit(
    scope: CoroutineScope,
    model: AppModel,
    loaded: Loaded<List<TeamMember>>,
    showInvite: MutableState<Boolean>,
    nm: MutableState<String>,
    em: MutableState<String>,
    problem: MutableState<String?>,
) {
    // The invite closes before addTeamMember is launched, so a failure can only be reported
    // through problem and not inside this dialog. Neither field is cleared here.
    TextButton(
        onClick = {
            showInvite.value = false
            scope.launch { addTeamMember(model, loaded, nm, em, problem) }
        },
        enabled = nm.value.isNotBlank() && em.value.contains("@"),
    ) {
        Text("Invite")
    }
}

@Composable
fun teamScreenCancel(showInvite: MutableState<Boolean>) {
    // Cancel only hides the dialog. nm and em keep their text, so reopening the invite shows the
    // earlier input.
    TextButton(onClick = { showInvite.value = false }) {
        Text("Cancel")
    }
}
