package com.qualerex.team.ui.partner

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.rememberLoaded
import com.qualerex.team.ui.rememberStack
import kotlinx.coroutines.launch

@Composable
private fun TermsDialog(model: AppModel, me: PartnerMe, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            // Outdated terms must be accepted by non-members; otherwise the dialog only closes.
            if (me.termsOutdated && !me.isMember) {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            model.api.partnerTermsAccept(me.termsVersion)
                            // The dialog closes only after acceptance succeeds.
                            onDone()
                        } catch (e: Exception) {
                            // On failure the dialog stays open and this message replaces the terms
                            // text.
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
    val stack = rememberStack<String>()
    // Open the requested referral once, then tell the caller it was handled.
    LaunchedEffect(initial) {
        if (initial != null) {
            // Clearing first leaves the requested referral as the only entry, so back returns
            // straight to the list.
            stack.clear()
            stack.add(initial)
            consumed()
        }
    }
    // The list keeps loading while a detail is open, so its data is ready on return.
    val loaded = rememberLoaded(model) { model.api.partnerReferrals() }
    // While any referral is on the stack, its detail replaces the list, and back pops only the top
    // entry.
    stack.lastOrNull()?.let { view ->
        ReferralDetail(model, view) { stack.removeAt(stack.lastIndex) }
        return
    }
    Screen("Referrals", loading = loaded.loading, onReload = { loaded.reload() }) {
        ReferralsList(loaded, stack)
    }
}
