package com.qualerex.team.ui.partner

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.MyCase
import com.qualerex.team.api.PartnerCases
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.StagePill
import com.qualerex.team.ui.money
import com.qualerex.team.ui.today
import kotlinx.coroutines.launch

@Composable private fun CaseGroup(list: List<MyCase>, open: (MyCase) -> Unit) {
    RowGroup {
        list.forEachIndexed { i, c ->
            if (i > 0) Divide()
            // Shows the paid amount once a payment exists, otherwise the expected share, in the
            // case's currency and office format.
            ListRow(c.client, "${c.product} \u00b7 ${money(c.paid?.amount ?: c.share, c.currency, c.office)}",
                trailing = { StagePill(c.statusName, c.status == "paid", c.status == "reversed") },
                onClick = { open(c) })
        }
    }
}

@Composable private fun CaseDialog(model: AppModel, myCase: MyCase, data: PartnerCases?, close: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var invoiceNumber by remember { mutableStateOf("") }
    var invoiceDate by remember { mutableStateOf(today()) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Any recorded self-billing agreement hides the invoice fields and upload button, since no
    // partner invoice is uploaded then.
    val selfBilling = data?.payment?.selfBillingAgreedAt != null
    val entity = data?.entities?.get(myCase.office)

    // Runs the work; closes with a change on success, otherwise shows the problem.
    fun run(work: suspend () -> Unit) {
        busy = true
        scope.launch {
            try {
                work()
                close(true)
            } catch (e: Exception) {
                // Falls back to a file-reading message when the model has no text for the error.
                problem = model.problem(e) ?: "We couldn\u2019t read that file. Please try another PDF."
            }
            // Reached after both success and failure, so the button re-enables for another try
            // after an error.
            busy = false
        }
    }

    // A null uri means the picker was cancelled, so nothing runs.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run { model.uploadInvoice(ctx, uri, myCase, invoiceNumber, invoiceDate) }
    }

    // Dismissing reports no change, unlike a successful upload.
    AlertDialog(onDismissRequest = { close(false) },
        confirmButton = { TextButton(onClick = { close(false) }) { Text("Close") } },
        title = { Text(myCase.client) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            entity?.let { Text("Invoice to ${it.name}") }
            if (!selfBilling) {
                OutlinedTextField(invoiceNumber, { invoiceNumber = it }, label = { Text("Invoice number") })
                OutlinedTextField(invoiceDate, { invoiceDate = it }, label = { Text("Invoice date") })
                // Disabled while busy so a second upload can't start mid-request.
                Button(enabled = !busy, onClick = { pick.launch(arrayOf("application/pdf")) }) {
                    Text(if (busy) "Working\u2026" else "Upload invoice PDF")
                }
            }
            problem?.let { Text(it) }
        } })
}
