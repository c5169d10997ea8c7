package com.qualerex.team.ui.partner

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.Entity
import com.qualerex.team.api.MyCase
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Secondary
import com.qualerex.team.ui.day
import com.qualerex.team.ui.money
import com.qualerex.team.ui.percent
import com.qualerex.team.ui.theme.os
import kotlinx.coroutines.CoroutineScope

// Body of the case dialog: case details, invoice actions and the form for sending an own invoice.
@Composable
private fun caseDialogContent(
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    entity: Entity?,
    mc: MyCase,
    selfBilling: Boolean,
    onBusy: (Boolean) -> Unit,
    pdfLauncher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    invoiceNumber: MutableState<String>, invoiceDate: MutableState<String>,
) {

        mc.let { p ->
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Line("Client", p.client)
                Line("Office", p.officeName)
                Line("Your share", money(p.share, p.currency, p.office) + " (" + percent(p.sharePct) + ")")
                Line("Status", p.statusName)
                p.policyIssuedOn?.let { Line("Policy issued", day(it)!!) }
                p.commissionReceivedOn?.let { Line("Commission received", day(it)!!) }
                p.paid?.let { pd ->
                    Line("Paid", listOfNotNull(day(pd.on), money(pd.amount, p.currency, p.office)).joinToString(" · "))
                    // The set-off line appears only for a positive offset. Zero hides it.
                    if (pd.offset > 0) Line("Clawback set off", money(pd.offset, p.currency, p.office))
                }
                p.reversed?.let { rv ->
                    Line("Reversed", day(rv.on) ?: "Yes")
                    rv.reason?.let {
                        Text(it, color = os.ink2)
                    }
                }
                p.invoice?.let { inv ->
                    Line("Invoice", inv.number + " · " + money(inv.total, p.currency, p.office))
                    // file is a nullable Boolean, so null counts as no file. A self-billed invoice
                    // still gets the download button.
                    if (inv.file == true || inv.selfBilled) {
                        TextButton(
                            onClick = {
                                caseDialogOpen(scope, context, model, errorMessage,
                                    "/api/partner/cases/${p.id}/invoice", inv.number + ".pdf")
                            },
                        ) { Text("Download the invoice PDF") }
                    }
                }

                // All invoicing actions appear only in the ready_to_invoice status.
                if (p.status == "ready_to_invoice") {
                    // When entity is null, the billing details are left out, but self-billing and
                    // the send form still appear.
                    entity?.let { e ->
                        Text("Invoice to", color = os.ink, style = MaterialTheme.typography.titleSmall)
                        Text(
                            listOfNotNull(
                                e.legalName, e.address,
                                e.taxId?.let { "Tax ID $it" }, e.invoiceEmail,
                            ).joinToString("\n"),
                            color = os.ink2,
                        )
                        // An incomplete entity only adds this notice. The send button's enabled
                        // check does not look at complete.
                        if (!e.complete) {
                            Text(
                                "We are still adding this office’s company details. " +
                                    "You can invoice once they are here.",
                                color = os.ink3, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    if (selfBilling) {
                        Text("Self-billing", color = os.ink, style = MaterialTheme.typography.titleSmall)
                        // The preview keeps a fixed file name, because no invoice number exists
                        // yet.
                        TextButton(
                            onClick = {
                                caseDialogOpen(scope, context, model, errorMessage,
                                    "/api/partner/cases/${p.id}/self-bill", "invoice-preview.pdf")
                            },
                        ) { Text("Read the prepared invoice") }
                        // busy disables approval while a request runs, so a second tap cannot send
                        // a duplicate.
                        Primary("Approve it", enabled = !busy.value, onClick = {
                            caseDialogRun(scope, busy, onBusy, model, errorMessage) {
                                model.selfBillCase(p.id, approve = true)
                            }
                        })
                    }

                    Text(if (selfBilling) "Or send your own invoice" else "Send your invoice",
                        color = os.ink, style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = invoiceNumber.value,
                        onValueChange = { invoiceNumber.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Invoice number") },
                    )
                    OutlinedTextField(
                        value = invoiceDate.value,
                        onValueChange = { invoiceDate.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Invoice date (yyyy-mm-dd)") },
                    )
                    // Sending needs a number, a yyyy-mm-dd date and no request in flight.
                    Secondary("Choose the PDF and send",
                        enabled = invoiceNumber.value.isNotBlank() &&
                            invoiceDate.value.trim().matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && !busy.value) {
                        // This only opens the file picker, limited to application/pdf. The typed
                        // number and date live in state passed in by the caller, so they are still
                        // there when the picked file comes back.
                        pdfLauncher.launch(arrayOf("application/pdf"))
                    }
                }
                // Shown last so failures from the download, approve and send actions appear in one
                // place.
                errorMessage.value?.let { Text(it, color = os.ink2) }
            }
    }
}
