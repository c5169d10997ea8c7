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

// The account screen's content and the terms dialog. The members below are declared
// elsewhere in this file:
//   private fun isWeeklySummaryEnabled(state: MutableState<Boolean>): Boolean
//   fun setWeeklySummaryEnabled(state: MutableState<Boolean>, z: Boolean)
//   private fun setIntroducerTermsOpen(state: MutableState<Boolean>, z: Boolean)
//   private fun problemMessage(state: MutableState<String?>): String?
//   @Composable fun TermsDialogConfirmButton(me: PartnerMe, scope: CoroutineScope, model: AppModel, function: () -> Unit, state: MutableState<String?>)
//   @Composable fun TermsDialogBody(me: PartnerMe, state: MutableState<String?>)

/** Revenue share, team, payment details, settings and sign-out. */
@Composable
fun ColumnScope.AccountScreenContent(
    me: PartnerMe,
    model: AppModel,
    version: MutableState<String?>,
    pages: SnapshotStateList<AccountPage>,
    weeklySummary: MutableState<Boolean>,
    scope: CoroutineScope,
    terms: MutableState<Boolean>,
) {
    // A failed weekly-summary save writes its message into version, and it shows here above every
    // section until something clears it.
    problemMessage(version)?.let { Problem(it) }
    // Revenue and payment rows appear only for partners who see money. The click lambdas are
    // remembered per pages list, so ListRow gets the same instance across recompositions.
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
    // The team page is offered only to firm admins.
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
                                // The switch has already flipped before this save runs, so the UI
                                // does not wait on the network.
                                try {
                                    model.setWeeklySummary(enabled)
                                } catch (e: Exception) {
                                    // enabled was the requested value, so !enabled is the state
                                    // before the tap; this restores it when the save throws.
                                    setWeeklySummaryEnabled(weeklySummary, !enabled)
                                    version.value = e.message
                                }
                            }
                        }
                    },
                )
            },
        )
        Divide()
        // The subtitle shows the accepted terms version, or "Not accepted yet" when accepted is
        // null.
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
        // The divider sits inside the let, so no divider is left dangling when model.me or its
        // email is null.
        model.me?.email?.let {
            Divide()
            KeyValue("Email", it)
        }
        // The default split is shown only to professionals who are not members.
        if (me.kind == "professional" && !me.isMember) {
            Divide()
            KeyValue("Your share", "${me.defaultSplit.percent()} of initial commission")
        }
    }
    Secondary("Sign out", onClick = remember(model) { { model.signOut() } }, modifier = Modifier.padding(top = 28.dp))
    Note(
        "Qualerex shares with you only the stage of each case, and the client’s name if they agreed. " +
            "Please keep it confidential.",
    )
}

@Composable
private fun TermsDialogPublic(model: AppModel, me: PartnerMe, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts null for each dialog, and is shared by the confirm button and the body so both read
    // the same message.
    val version = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TermsDialogConfirmButton(me, scope, model, onDismiss, version) },
        title = { Text("Introducer terms") },
        text = { TermsDialogBody(me, version) },
    )
}
