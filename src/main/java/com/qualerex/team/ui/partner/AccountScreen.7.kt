package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.rememberLoaded

// The team screen loads the partner's team, shows the team members with their
// toggle buttons, and opens the add-member dialog.
@Composable
private fun TeamScreen(model: AppModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loaded = rememberLoaded(model) { model.api.partnerTeam() }
    val showDialog = remember { mutableStateOf(false) }
    // Action errors from toggling or adding a member; when set, they are shown in place of the
    // load problem.
    val errorText = remember { mutableStateOf<String?>(null) }

    Screen("Team", onBack, loaded.loading, { loaded.reload() }) {
        (errorText.value ?: loaded.problem)?.let { Problem(it) }
        val members = loaded.value
        if (members == null) {
            // Nothing loaded yet: show the spinner unless loading failed, and nothing else.
            if (loaded.problem == null) Loading()
            return@Screen
        }
        // An empty list means the load succeeded with no members, unlike null, which means nothing
        // has loaded.
        if (members.isEmpty()) {
            EmptyLine("No team members yet.")
        } else {
            SectionHeader("Team · ${members.size}")
            RowGroup {
                members.forEachIndexed { i, member ->
                    if (i > 0) Divide()
                    ListRow(
                        title = member.name,
                        subtitle = "${member.code} · ${member.referrals} introduced" +
                            if (member.signedUp) "" else " · not signed in yet",
                        chevron = false,
                        trailing = {
                            TextButton(onClick = { toggleMemberActive(scope, model, member, loaded, errorText) }) {
                                // The label names the action, so an active member shows "Pause".
                                Text(if (member.active) "Pause" else "Resume")
                            }
                        },
                    )
                }
            }
        }

        // Reached only once the list has loaded, so members can be added even when the team is
        // empty.
        Primary(
            label = "Add a team member",
            onClick = { showDialog.value = true },
            modifier = Modifier.padding(top = 20.dp),
        )
        Note("Each member gets their own partner ID and links. Your firm is credited and paid for their introductions.")
    }

    if (showDialog.value) {
        // Remembered inside the if block, so name and code are dropped when the dialog closes and
        // start empty each time it opens.
        val name = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { addMemberDialogConfirm(scope, model, loaded, showDialog, name, code, errorText) },
            dismissButton = { addMemberDialogCancel(showDialog) },
            title = { Text("Add a team member", style = MaterialTheme.typography.titleMedium) },
            text = { addMemberDialogText(name, code) },
        )
    }
}
