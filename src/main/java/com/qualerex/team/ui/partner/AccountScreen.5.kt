package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.CaseBrief
import com.qualerex.team.ui.EmptyNote
import com.qualerex.team.ui.LoadingBox
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.OutageNotice
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.rememberLoaded
import com.qualerex.team.ui.theme.os
import kotlinx.coroutines.launch

@Composable
fun CaseDialog(case: CaseBrief, tip: String?, onDismiss: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = { onDismiss(false) }) { Text("Close") } },
        title = { Text("Case #${case.id} · ${case.company}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Underscores become spaces, e.g. "A_B" shows as "A B".
                Line("Scenario", case.scenario.replace("_", " "))
                Line("Stage", case.stage.label())
                // A missing date shows as a dash.
                Line("Next appointment", case.nextAppointmentAt?.let { Formatters.dateTime(it) } ?: "—")
                Line("Last contact", case.lastContactAt?.let { Formatters.dateTime(it) } ?: "—")
                // No tip line is shown when tip is null or empty.
                if (!tip.isNullOrEmpty()) {
                    Text(tip, style = MaterialTheme.typography.bodySmall, color = os.ink2)
                }
                Text(
                    "Full case handling — messages, notes, files, task reminders — opens in the web app.",
                    style = MaterialTheme.typography.bodySmall,
                    color = os.ink3
                )
            }
        }
    )
}

@Composable
private fun Line(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The label takes all spare width, pushing the value to the right edge.
        Text(label, color = os.ink2, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Medium, color = os.ink)
    }
}

@Composable
private fun PaymentScreen(model: AppModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on model, so the same loader lambda is kept across recompositions and rebuilt only
    // when model changes.
    val loader = remember(model) {
        suspend { model.api.partnerCases().payment }
    }
    val paymentState = rememberLoaded(model, load = loader)
    var address by remember { mutableStateOf<String?>(null) }
    var taxId by remember { mutableStateOf<String?>(null) }
    var vatNumber by remember { mutableStateOf("") }
    var selfAgreed by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var agreeing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Seed the editable fields once, when the payment record first arrives
    val payment = paymentState.value
    // address doubles as the "not yet seeded" flag. orEmpty() leaves it non-null even when the
    // record has no address, so later reloads never overwrite what the user has typed.
    if (payment != null && address == null) {
        address = payment.address.orEmpty()
        taxId = payment.taxId.orEmpty()
        selfAgreed = payment.selfBillingAgreedAt != null
    }

    Screen(title = "Payment details", onBack = onBack) {
        if (payment == null) {
            // An outage offers a retry. Otherwise, while loading, a spinner shows; a finished load
            // with no record shows the error message or the empty note. Each branch returns so the
            // form below never renders without a payment.
            when (paymentState) {
                is Loaded.Outage -> { OutageNotice { paymentState.reload() }; return@Screen }
                else -> {
                    if (paymentState.isLoading) { LoadingBox(); return@Screen }
                    EmptyNote((paymentState as? Loaded.Error)?.message ?: "No payment record on your account yet.")
                    return@Screen
                }
            }
        }

        Text(
            "These details are used for partner invoicing and payouts: a Hungarian address and tax " +
                "number unlock self-billing, which lets you issue invoices on your own account.",
            style = MaterialTheme.typography.bodySmall,
            color = os.ink2
        )

        Surface(
            color = os.panel2,
            shape = RoundedCornerShape(14.dp),
            tonalElevation = 1.dp
        ) {
            Column(modifier = Modifier.padding(30.dp), verticalArrangement = Arrangement.spacedBy(30.dp)) {
                // Only values present on the server record get a row; unset ones are left out
                // rather than shown blank.
                payment.address?.let { Line("Registered address", it) }
                payment.taxId?.let { Line("Tax number", it) }
                payment.vatNumber?.let { Line("VAT number", it) }
                payment.vatVerifiedAt?.let { Line("VAT verified", Formatters.dateTime(it)) }
                payment.selfBillingAgreedAt?.let { Line("Self-billing agreement", "Signed ${Formatters.dateTime(it)}") }
            }
        }

        Text("Update", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = os.ink, modifier = Modifier.padding(top = 12.dp))

        OutlinedTextField(
            value = address ?: "",
            onValueChange = { address = it },
            label = { Text("Registered address (optional)") },
            singleLine = false,
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = taxId ?: "",
            onValueChange = { taxId = it },
            label = { Text("Tax number") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = vatNumber,
            onValueChange = { vatNumber = it },
            label = { Text("VAT number (if EU)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Button(
            enabled = !saving,
            onClick = {
                scope.launch {
                    saving = true
                    error = null
                    // On success the reload refreshes the summary card only. The text fields keep
                    // their current contents because address is already non-null.
                    runCatching {
                        // Blank or whitespace-only fields are sent as null rather than as empty
                        // strings.
                        model.api.savePaymentDetails(
                            address = address?.takeIf { it.isNotBlank() },
                            taxId = taxId?.takeIf { it.isNotBlank() },
                            vatNumber = vatNumber.takeIf { it.isNotBlank() }
                        )
                    }.onSuccess { paymentState.reload() }
                        .onFailure { error = it.toUserMessage("Save failed.") }
                    // Reached after either outcome, so the button is enabled again even when the
                    // save failed.
                    saving = false
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (saving) "Saving…" else "Save details")
        }

        // The agreement button stays until a reloaded record carries selfBillingAgreedAt; a
        // successful call alone does not hide it.
        if (payment.selfBillingAgreedAt == null) {
            OutlinedButton(
                enabled = !agreeing,
                onClick = {
                    scope.launch {
                        // The button stays disabled while this call runs, so repeated taps do not
                        // send a second request.
                        agreeing = true
                        error = null
                        runCatching { model.api.signSelfBilling() }
                            .onSuccess { payment.let { paymentState.reload() } }
                            .onFailure { error = it.toUserMessage("Could not record agreement.") }
                        agreeing = false
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (agreeing) "Recording…" else "I agree to self-billing")
            }
            Text(
                "Tap once to confirm you accept self-billing for your payouts. This is recorded on your own account.",
                style = MaterialTheme.typography.bodySmall,
                color = os.ink2
            )
        } else {
            Text("✓ You have signed the self-billing agreement.", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = os.ink)
        }

        // Save and agreement share this message; each action clears it when it starts, so only the
        // latest failure shows.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
