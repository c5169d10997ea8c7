package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamMember
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.theme.os
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Launches the invite for one team member in the background.
private fun inviteTeamMember(
    scope: CoroutineScope,
    model: AppModel,
    member: TeamMember,
    loaded: Loaded,
    nSent: MutableState<Boolean>
) {
    // This returns before the invite is sent.
    scope.launch { sendInvite(model, member, loaded, nSent) }
}

@Composable
private fun teamScreenContent(
    nm: MutableState<String>,
    em: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "We email them how to sign in.",
            color = os.ink2,
        )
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
private fun teamScreenSubmit(
    scope: CoroutineScope,
    model: AppModel,
    loaded: Loaded,
    showInvite: MutableState<Boolean>,
    nm: MutableState<String>,
    em: MutableState<String>,
    nSent: MutableState<Boolean>,
) {
    // The dialog is hidden before the send starts, so it closes at once without waiting for the
    // send to finish.
    TextButton(
        onClick = {
            showInvite.value = false
            scope.launch { sendTeamInvite(model, loaded, nm, em, nSent) }
        },
        enabled = nm.value.isNotBlank() && em.value.contains("@"),
    ) {
        Text("Invite")
    }
}

@Composable
private fun teamScreenCancel(showInvite: MutableState<Boolean>) {
    // Cancel only hides the dialog; the typed name and email stay in their states.
    TextButton(onClick = { showInvite.value = false }) {
        Text("Cancel")
    }
}
