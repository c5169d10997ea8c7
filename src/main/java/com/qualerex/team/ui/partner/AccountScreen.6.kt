package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.Payment
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.instant
import com.qualerex.team.ui.theme.os
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the payment screen: the payment fields, the self-billing consent
// and the save action. The states are owned by PaymentScreen.
@Composable
private fun ColumnScope.PaymentScreenContent(
    loaded: Loaded<Payment?>,
    payment: Payment?,
    scope: CoroutineScope,
    model: AppModel,
    problemText: MutableState<String?>,
    ibanText: MutableState<String?>,
    referenceText: MutableState<String?>,
    bankText: MutableState<String>,
    selfBillingAgreed: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // A save problem hides the load problem.
    val loadProblem = problemText.value ?: loaded.problem

    if (loadProblem != null) {
        Problem(loadProblem)
    }

    // The spinner replaces the form only before the first value arrives; a reload keeps the form
    // visible.
    if (loaded.value == null && loaded.loading) {
        Loading()
        return
    }

    OutlinedTextField(
        ibanText.value ?: "",
        { ibanText.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        label = { Text("IBAN (optional, SEPA)") },
        minLines = 2,
    )

    OutlinedTextField(
        referenceText.value ?: "",
        { referenceText.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        label = { Text("Alternative payment reference (optional)") },
    )

    // Saved bank details never appear in this field; only bankHint shows in the label.
    OutlinedTextField(
        bankText.value,
        { bankText.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        label = {
            Text(payment?.bankHint?.let { "Bank: saved, ending $it. Type to replace" } ?: "IBAN or account details")
        },
    )

    Note("Bank details are kept encrypted. Only the last four characters are shown again.")

    Row(
        modifier = Modifier.padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Once consent has a recorded time the box is locked and can't be withdrawn here.
        Checkbox(
            checked = selfBillingAgreed.value,
            onCheckedChange = { selfBillingAgreed.value = it },
            enabled = payment?.selfBillingAgreedAt == null,
        )
        Text("Qualerex may prepare my invoices (self-billing)", color = os.ink)
    }

    Note(
        payment?.selfBillingAgreedAt?.let { "Agreed on ${instant(it)}." }
            ?: "We then prepare each invoice in your name for you to approve, so you don’t have to make your own.",
    )

    if (saved.value) {
        Text("✓ Saved", color = os.acc, modifier = Modifier.padding(top = 10.dp))
    }

    Primary(
        "Save",
        !busy.value,
        modifier = Modifier.padding(top = 16.dp),
    ) {
        // Disables Save until the call returns, which prevents a second submit, and hides a tick
        // left from an earlier save.
        busy.value = true
        saved.value = false
        scope.launch {
            // A blank field is sent as null rather than as empty text. Consent is sent as true
            // only when it is newly ticked, and as null otherwise. The returned text is the save
            // problem, where null means success.
            problemText.value = model.savePayment(
                if (ibanText.value.isNullOrBlank()) null else ibanText.value,
                if (referenceText.value.isNullOrBlank()) null else referenceText.value,
                if (bankText.value.isBlank()) null else bankText.value,
                if (selfBillingAgreed.value && payment?.selfBillingAgreedAt == null) true else null,
            )
            busy.value = false
            // Fields are cleared only on success, so typed bank details don't stay in state; after
            // a failure the input is kept for a retry.
            if (problemText.value == null) {
                saved.value = true
                ibanText.value = ""
                referenceText.value = ""
                bankText.value = ""
                selfBillingAgreed.value = false
            }
        }
    }
}
