/*
 * Builds the partner account area in Compose. AccountScreen shows either the account body or, when
 * its page stack holds an entry, the revenue, payment or team sub-screen in its place, and each
 * sub-screen pops itself through the goBack callback. Each screen creates its state with remember
 * and passes the MutableState holders down to content functions, which read and write them
 * directly, so owner and content share one value. Network work runs in coroutines from
 * rememberCoroutineScope, toggling busy flags and writing a problem string that the content shows
 * above the data.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.rememberStack
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.qualerex.team.api.MyCase
import com.qualerex.team.api.PartnerCases
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.Secondary
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.money
import com.qualerex.team.ui.theme.os
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.platform.LocalContext
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.StagePill
import com.qualerex.team.ui.today
import androidx.activity.compose.ManagedActivityResultLauncher
import com.qualerex.team.api.Entity
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.day
import com.qualerex.team.ui.percent
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import com.qualerex.team.api.CaseBrief
import com.qualerex.team.ui.rememberLoaded
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.ui.text.input.KeyboardType
import com.qualerex.team.api.Payment
import com.qualerex.team.ui.instant

@Composable
fun AccountScreen(model: AppModel, me: PartnerMe) {
    // Inner-screen navigation: the last entry of the stack is the open destination
    val stack = rememberStack<AccountPage>()
    // Pops only the top entry, so a page opened from another page returns to it; this assumes the
    // stack is non-empty, which holds because only an open page receives goBack.
    val goBack: () -> Unit = { stack.removeAt(stack.lastIndex) }
    // The early return keeps the account body, its scope and its dialog state out of composition
    // while a sub-page covers the screen.
    stack.lastOrNull()?.let { page ->   // a destination is open → show it
        when (page) {
            // Every AccountPage case is listed, so the when is exhaustive and adding a page
            // without a branch stops the build.
            AccountPage.Revenue -> RevenueScreen(model, goBack)
            AccountPage.Payment -> PaymentScreen(model, goBack)
            AccountPage.Team    -> TeamScreen(model, goBack)
        }
        return
    }
    val scope = rememberCoroutineScope()
    // Seed the weekly-summary toggle from me; re-seeded when that value changes.
    val weekly = remember(me.weeklySummary) { mutableStateOf(me.weeklySummary) }
    // The terms dialog opens when this turns true and closes itself by resetting it through the
    // callback.
    val showTerms = remember { mutableStateOf(false) }
    // A failed save's message; null = none.
    val problem = remember { mutableStateOf<String?>(null) }
    Screen("Account") {
        // The states go in as holders rather than values, so the content can flip the toggle,
        // raise a problem or push a page without owning any of them.
        AccountScreenContent(me, model, problem, stack, weekly, scope, showTerms)
    }
    if (showTerms.value) {
        // Drawn after Screen, so the dialog layers over the account body.
        TermsDialogPublic(model, me) { showTerms.value = false }
    }
}

// Your shares: cases with their totals and statements; a case opens its dialog.
@Composable
private fun RevenueScreen(model: AppModel, onBack: () -> Unit) {
    // Loads all partner cases once per model; reload() refetches, which the dialog below uses
    // after a change.
    val loaded = rememberLoaded(model) { model.api.partnerCases() }
    val problem = remember { mutableStateOf<String?>(null) }
    // Non-null means a case dialog is open for that case; clearing it closes the dialog.
    val case = remember { mutableStateOf<MyCase?>(null) }
    // The statement year starts at the current calendar year and is changed only by the year
    // buttons.
    val year = remember { mutableIntStateOf(LocalDate.now().year) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Passing loaded.loading and reload wires the screen's refresh control to the same loader.
    Screen("Your shares", onBack, loaded.loading, { loaded.reload() }) {
        // Context is read here in composition and handed on, because the export coroutine cannot
        // call LocalContext itself.
        revenueContent(loaded, problem, case, year, scope, context, model)
    }
    // A change made in the dialog reloads the cases.
    case.value?.let { c ->
        CaseDialog(model, c, loaded.value) { changed -> case.value = null; if (changed) loaded.reload() }
    }
}

/**
 * Draws the revenue list from the loaded cases: a local problem wins over the load problem, and
 * every branch below reads cases from the non-null loaded value.
 */
@Composable
private fun ColumnScope.revenueContent(
    loaded: Loaded<PartnerCases>,
    problemState: MutableState<String?>,
    caseState: MutableState<MyCase?>,
    yearState: MutableIntState,
    scope: CoroutineScope,
    context: android.content.Context,
    model: AppModel,
) {
    (problemState.value ?: loaded.problem)?.let { Problem(it) }
    // A missing value stops here, so nothing below draws without data. The
    // spinner shows only while there is no problem, so a failed load leaves just the problem
    // message.
    val cases = loaded.value ?: run {
        // With no value and no problem the load is still running; with a problem the message above
        // already stands alone.
        if (loaded.problem == null) Loading()
        // Leaves the whole composable, so headers, statements and the note also stay hidden until
        // data arrives.
        return
    }

    // The year heading and cards appear only when at least one currency has totals this year.
    if (cases.totals.thisYear.isNotEmpty()) {
        SectionHeader("${cases.totals.year} so far")
        // toSortedMap orders the cards by currency key, so they keep a stable order across
        // reloads.
        cases.totals.thisYear.toSortedMap().forEach { (currency, bucket) ->
            OsCard(Modifier.padding(bottom = 10.dp)) {
                // A bucket without a "paid" entry shows zero rather than failing.
                Row { Text("Paid", color = os.ink2, modifier = Modifier.weight(1f)); Text(money(bucket["paid"] ?: 0.0, currency), color = os.ink, fontWeight = FontWeight.SemiBold) }
                Row {
                    Text("On its way", color = os.ink2, modifier = Modifier.weight(1f))
                    // Sums the three pre-payment statuses, each missing one counting as zero; for
                    // example confirmed 20, invoiced 30 and no ready_to_invoice entry give 50.
                    val ahead = (bucket["confirmed"] ?: 0.0) + (bucket["ready_to_invoice"] ?: 0.0) + (bucket["invoiced"] ?: 0.0)
                    Text(money(ahead, currency), color = os.ink, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Only currencies with a positive amount owed get a card, so zero or negative balances show
    // nothing.
    cases.totals.clawbackOwed.filterValues { it > 0 }.forEach { (currency, amount) ->
        OsCard(Modifier.padding(top = 10.dp)) {
            Text(
                "${money(amount, currency)} was clawed back by a provider and will be set " +
                    "against your next payment.",
                color = os.ink2,
            )
        }
    }

    // The two filters split the cases by status so that each case lands in exactly one section,
    // with ready-to-invoice cases listed first.
    val ready = cases.cases.filter { it.status == "ready_to_invoice" }
    val other = cases.cases.filter { it.status != "ready_to_invoice" }

    if (ready.isNotEmpty()) {
        // The header carries the count, for example "Ready to invoice · 2".
        SectionHeader("Ready to invoice \u00b7 ${ready.size}")
        CaseGroup(ready) { selectCase(caseState, it) }
    }
    if (other.isNotEmpty()) {
        SectionHeader("Cases")
        CaseGroup(other) { selectCase(caseState, it) }
    }
    // Checked on the full list, so this line shows only when both sections above are empty.
    if (cases.cases.isEmpty()) {
        EmptyLine("No cases yet. When a client you introduced takes out a policy, its share appears here.")
    }

    // The statements block is always drawn, even with no cases.
    SectionHeader("Statements")
    OsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Steps the year back; the button is disabled at 2026 or below, so the year cannot go
            // under that value through this control.
            TextButton(
                onClick = { setRevenueYear(yearState, yearState.intValue - 1) },
                enabled = yearState.intValue > 2026,
            ) { Text("-") }
            // Shows the year number the export buttons will use.
            Text(
                yearState.intValue.toString(),
                color = os.ink,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Steps forward but never past the current year, so with the starting value the range
            // is 2026 up to this year.
            TextButton(
                onClick = { setRevenueYear(yearState, yearState.intValue + 1) },
                enabled = yearState.intValue < LocalDate.now().year,
            ) { Text("+") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Pairs each format name with the MIME type handed on to sharing; the button label is
            // the upper-cased name, "PDF" or "CSV".
            listOf("pdf" to "application/pdf", "csv" to "text/csv").forEach { (format, type) ->
                Secondary(format.uppercase(), modifier = Modifier.weight(1f)) {
                    // The year state itself is passed, so the export reads whatever year is
                    // selected when it runs.
                    exportStatement(scope, context, model, format, type, yearState, problemState)
                }
            }
        }
    }

    Note(
        "Shares are on initial commission only, after our network\u2019s retention. " +
            "Partners never see fees.",
    )
}

/**
 * Setting the case opens its dialog in RevenueScreen.
 */
private fun selectCase(state: MutableState<MyCase?>, mc: MyCase) { state.value = mc }

/**
 * Setting the state recomposes the year label and both step buttons.
 */
private fun setRevenueYear(state: MutableIntState, y: Int) { state.intValue = y }

/**
 * Starts a statement export without blocking the click handler; any failure is reported through
 * problemState.
 */
private fun exportStatement(
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    format: String,
    mimeType: String,
    yearState: MutableIntState,
    problemState: MutableState<String?>,
) {
    // The scope comes from rememberCoroutineScope, so the export is cancelled if the revenue
    // screen leaves composition.
    scope.launch {
        shareStatement(context, model, format, mimeType, yearState, problemState)
    }
}

/**
 * Renders cases as tappable rows in one group; open receives the tapped case.
 */
@Composable private fun CaseGroup(list: List<MyCase>, open: (MyCase) -> Unit) {
    RowGroup {
        list.forEachIndexed { i, c ->
            if (i > 0) Divide()
            // Shows the paid amount once a payment exists, otherwise the expected share, for
            // example "Life · " followed by the paid amount.
            ListRow(c.client, "${c.product} \u00b7 ${money(c.paid?.amount ?: c.share, c.currency, c.office)}",
                trailing = { StagePill(c.statusName, c.status == "paid", c.status == "reversed") },
                onClick = { open(c) })
        }
    }
}

/**
 * Dialog for one case of the partner's own; close(true) tells the caller something changed and the
 * list must reload, close(false) means nothing changed.
 */
@Composable private fun CaseDialog(model: AppModel, myCase: MyCase, data: PartnerCases?, close: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val invoiceNumber = remember { mutableStateOf("") }
    val invoiceDate = remember { mutableStateOf(today()) }
    val busyState = remember { mutableStateOf(false) }
    // The delegate and the holder share one state: the holder goes to the content, the delegate is
    // used locally.
    var busy by busyState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    // Self-billing counts as agreed only when the payment record has an agreement timestamp; with
    // no loaded data it is false.
    val selfBilling = data?.payment?.selfBillingAgreedAt != null
    // The billed company is looked up by the case's office key and is null when data is missing or
    // has no entry for it.
    val entity = data?.entities?.get(myCase.office)

    // Runs the work; closes with a change on success, otherwise shows the problem.
    fun run(work: suspend () -> Unit) {
        // Set before launching, so the action buttons disable at once and a second tap cannot
        // start a parallel request.
        busy = true
        scope.launch {
            try {
                work()
                close(true)
            } catch (e: Exception) {
                // model.problem maps the exception to a message; when it gives none, the
                // PDF-reading text is shown instead.
                problem = model.problem(e) ?: "We couldn\u2019t read that file. Please try another PDF."
            }
            // Reached after both success and failure, so the buttons are enabled again.
            busy = false
        }
    }

    // Receives the picked document; a null URI means the picker was cancelled and nothing is
    // uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run { uploadCaseInvoice(ctx, uri, model, myCase, invoiceNumber, invoiceDate) }
    }

    // Tapping outside and the Close button both close without a change.
    AlertDialog(onDismissRequest = { close(false) },
        confirmButton = { TextButton(onClick = { close(false) }) { Text("Close") } },
        title = { Text(myCase.client) },
        text = {
            caseDialogContent(scope, ctx, model, entity, myCase, selfBilling, { busy = it }, pick, problemState, busyState,
                invoiceNumber, invoiceDate) { work -> run(work) }
        })
}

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
    run: (suspend () -> Unit) -> Unit,
) {

        // Lays out read-only facts first, then the invoicing actions; the column scrolls because a
        // ready case can exceed the dialog height.
        mc.let { p ->
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Line("Client", p.client)
                Line("Office", p.officeName)
                // Joins amount and rate, giving for example the money text followed by " (" and
                // the percent text and ")".
                Line("Your share", money(p.share, p.currency, p.office) + " (" + percent(p.sharePct) + ")")
                Line("Status", p.statusName)
                // The !! asserts that day gives a text for every present date; a null from day
                // would throw here.
                p.policyIssuedOn?.let { Line("Policy issued", day(it)!!) }
                p.commissionReceivedOn?.let { Line("Commission received", day(it)!!) }
                p.paid?.let { pd ->
                    Line("Paid", listOfNotNull(day(pd.on), money(pd.amount, p.currency, p.office)).joinToString(" · "))
                    // Shown only when a clawback reduced this payment.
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
                    // file is a nullable Boolean, so only an explicit true counts; a self-billed
                    // invoice can be downloaded either way.
                    if (inv.file == true || inv.selfBilled) {
                        TextButton(
                            onClick = {
                                caseDialogOpen(scope, context, model, errorMessage,
                                    "/api/partner/cases/${p.id}/invoice", inv.number + ".pdf")
                            },
                        ) { Text("Download the invoice PDF") }
                    }
                }

                // Invoicing actions appear only while the case waits for an invoice.
                if (p.status == "ready_to_invoice") {
                    entity?.let { e ->
                        Text("Invoice to", color = os.ink, style = MaterialTheme.typography.titleSmall)
                        // Builds the billing address block from the fields present; a missing tax
                        // ID or email simply drops its line.
                        Text(
                            listOfNotNull(
                                e.legalName, e.address,
                                e.taxId?.let { "Tax ID $it" }, e.invoiceEmail,
                            ).joinToString("\n"),
                            color = os.ink2,
                        )
                        // This notice is text only; it does not disable the send button below.
                        if (!e.complete) {
                            Text(
                                "We are still adding this office’s company details. " +
                                    "You can invoice once they are here.",
                                color = os.ink3, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // Offered only once the partner has agreed to self-billing; approval goes
                    // through run, so success closes the dialog and reloads.
                    if (selfBilling) {
                        Text("Self-billing", color = os.ink, style = MaterialTheme.typography.titleSmall)
                        TextButton(
                            onClick = {
                                caseDialogOpen(scope, context, model, errorMessage,
                                    "/api/partner/cases/${p.id}/self-bill", "invoice-preview.pdf")
                            },
                        ) { Text("Read the prepared invoice") }
                        // Disabled while any dialog action is in flight.
                        Primary("Approve it", enabled = !busy.value, onClick = {
                            run { approveSelfBill(model, p) }
                        })
                    }

                    // The heading changes wording depending on whether self-billing is offered
                    // above.
                    Text(if (selfBilling) "Or send your own invoice" else "Send your invoice",
                        color = os.ink, style = MaterialTheme.typography.titleSmall)
                    // The number and date are kept in the dialog's state, and the upload reads
                    // them after the PDF is picked.
                    OutlinedTextField(
                        value = invoiceNumber.value,
                        onValueChange = { invoiceNumber.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Invoice number") },
                    )
                    // Pre-filled with today's date in the same text format.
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
                        // Opens the system picker restricted to PDFs; the chosen file goes to the
                        // launcher callback in CaseDialog.
                        pdfLauncher.launch(arrayOf("application/pdf"))
                    }
                }
                // The last failure stays visible until another action replaces it or the dialog
                // closes.
                errorMessage.value?.let { Text(it, color = os.ink2) }
            }
    }
}

/**
 * Read-only summary of a case brief; unlike the private dialog it only ever reports false, because
 * nothing here can change.
 */
@Composable
fun CaseDialog(case: CaseBrief, tip: String?, onDismiss: (Boolean) -> Unit) {
    // onDismissRequest ignores taps outside and the back gesture, so only the Close button ends
    // the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = { onDismiss(false) }) { Text("Close") } },
        title = { Text("Case #${case.id} · ${case.company}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Underscores become spaces, so "a_b" shows as "a b".
                Line("Scenario", case.scenario.replace("_", " "))
                Line("Stage", case.stage.label())
                // A missing appointment or contact time shows a dash instead of an empty value.
                Line("Next appointment", case.nextAppointmentAt?.let { Formatters.dateTime(it) } ?: "—")
                Line("Last contact", case.lastContactAt?.let { Formatters.dateTime(it) } ?: "—")
                // The tip line is skipped for both null and an empty string.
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

/**
 * Label and value row used by both case dialogs.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The label takes all remaining width, which pushes the value to the right edge.
        Text(label, color = os.ink2, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Medium, color = os.ink)
    }
}

@Composable
private fun PaymentScreen(model: AppModel, onBack: () -> Unit) {
    // Used for the save coroutine, which lasts only while the screen is shown.
    val scope = rememberCoroutineScope()
    // Remembered per model, so the loader passed to rememberLoaded is the same lambda across
    // recompositions; it fetches the cases and keeps only the payment record.
    val loader = remember(model) {
        suspend { model.api.partnerCases().payment }
    }
    val paymentState = rememberLoaded(model, load = loader)
    val addressState = remember { mutableStateOf<String?>(null) }
    var address by addressState
    val taxIdState = remember { mutableStateOf<String?>(null) }
    var taxId by taxIdState
    // The bank field always starts empty; the saved value is never loaded back, only its hint is
    // shown.
    val bank = remember { mutableStateOf("") }
    val selfAgreedState = remember { mutableStateOf(false) }
    var selfAgreed by selfAgreedState
    // saved shows the confirmation line; saving disables Save while a request runs.
    val saved = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Seed the editable fields once, when the payment record first arrives
    val payment = paymentState.value
    // A null address marks the fields as not yet seeded, and seeding turns it into at least an
    // empty string, so this runs only once and later edits are not overwritten by recomposition.
    if (payment != null && address == null) {
        address = payment.address.orEmpty()
        taxId = payment.taxId.orEmpty()
        // The box starts ticked when consent was already given.
        selfAgreed = payment.selfBillingAgreedAt != null
    }

    Screen(title = "Payment details", onBack = onBack) {
        // The screen passes the state holders, not their values, so the content can edit and reset
        // them.
        PaymentScreenContent(paymentState, payment, scope, model, error, addressState, taxIdState, bank, selfAgreedState, saved, saving)
    }
}

// Content of the payment screen: the payment fields, the self-billing consent
// and the save action. The states are owned by PaymentScreen.
@Composable
private fun ColumnScope.PaymentScreenContent(
    loaded: Loaded<Payment?>,
    payment: Payment?,
    scope: CoroutineScope,
    model: AppModel,
    problemText: MutableState<String?>,
    addressText: MutableState<String?>,
    taxIdText: MutableState<String?>,
    bankText: MutableState<String>,
    selfBillingAgreed: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // A save problem takes precedence over the load problem, so only one message shows at a time.
    val loadProblem = problemText.value ?: loaded.problem

    if (loadProblem != null) {
        Problem(loadProblem)
    }

    // The spinner replaces the form only while the first load is running; if loading ends without
    // a value the form is still shown, empty.
    if (loaded.value == null && loaded.loading) {
        Loading()
        return
    }

    // A null address, before seeding, shows as empty text.
    OutlinedTextField(
        addressText.value ?: "",
        { addressText.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        label = { Text("Address for invoices") },
        minLines = 2,
    )

    OutlinedTextField(
        taxIdText.value ?: "",
        { taxIdText.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        label = { Text("Tax ID (NIF, VAT number)") },
    )

    // The ASCII keyboard suits account numbers and avoids accented input.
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
        // Once consent is recorded the box is locked, so it cannot be withdrawn here.
        Checkbox(
            checked = selfBillingAgreed.value,
            onCheckedChange = { selfBillingAgreed.value = it },
            enabled = payment?.selfBillingAgreedAt == null,
        )
        Text("Qualerex may prepare my invoices (self-billing)", color = os.ink)
    }

    // Shows the agreement time when one exists, otherwise explains self-billing.
    Note(
        payment?.selfBillingAgreedAt?.let { "Agreed on ${instant(it)}." }
            ?: "We then prepare each invoice in your name for you to approve, so you don’t have to make your own.",
    )

    // The confirmation clears on the next save tap.
    if (saved.value) {
        Text("✓ Saved", color = os.acc, modifier = Modifier.padding(top = 10.dp))
    }

    Primary(
        "Save",
        !busy.value,
        modifier = Modifier.padding(top = 16.dp),
    ) {
        // Flags are set before launching, so the button disables and an old confirmation
        // disappears at once.
        busy.value = true
        saved.value = false
        scope.launch {
            // Consent is sent as true only when it is newly ticked, and as null otherwise. The
            // save problem lands in problemText, where null means success.
            savePayment(model, payment, loaded, addressText, taxIdText, bankText, selfBillingAgreed, saved, problemText, busy)
            // Reset after both success and failure, so Save is enabled again.
            busy.value = false
            // Bank details are cleared only on success, so they don't stay in state; after a
            // failure the input is kept for a retry. Address and tax ID keep the saved values.
            if (problemText.value == null) {
                // After success the bank input is emptied, leaving only the label's hint of the
                // saved account.
                saved.value = true
                bankText.value = ""
                // The local tick is reset here after a successful save.
                selfBillingAgreed.value = false
            }
        }
    }
}

// The team screen loads the partner's team, shows the team members with their
// toggle buttons, and opens the add-member dialog.
@Composable
private fun TeamScreen(model: AppModel, onBack: () -> Unit) {
    // Pause or Resume and add-member requests run in this scope, so they stop when the team screen
    // leaves.
    val scope = rememberCoroutineScope()
    // Loads the member list once per model; reload refetches after a change.
    val loaded = rememberLoaded(model) { model.api.partnerTeam() }
    val showDialog = remember { mutableStateOf(false) }
    // Errors from toggling or adding a member; when set they take the place of the load problem.
    val errorText = remember { mutableStateOf<String?>(null) }

    // The refresh control is tied to the same loader.
    Screen("Team", onBack, loaded.loading, { loaded.reload() }) {
        (errorText.value ?: loaded.problem)?.let { Problem(it) }
        val members = loaded.value
        if (members == null) {
            // Nothing loaded yet: show the spinner unless loading failed, and nothing else.
            if (loaded.problem == null) Loading()
            // Leaves only the Screen content lambda, so the dialog below can still be composed.
            return@Screen
        }
        if (members.isEmpty()) {
            EmptyLine("No team members yet.")
        } else {
            // The header counts members, for example "Team · 3".
            SectionHeader("Team · ${members.size}")
            RowGroup {
                members.forEachIndexed { i, member ->
                    if (i > 0) Divide()
                    // The subtitle adds a not-signed-in note only for members who have not signed
                    // up, for example "code · 2 introduced · not signed in yet".
                    ListRow(
                        title = member.name,
                        subtitle = "${member.code} · ${member.referrals} introduced" +
                            if (member.signedUp) "" else " · not signed in yet",
                        chevron = false,
                        trailing = {
                            TextButton(onClick = { scope.launch { setTeamMemberActive(model, member, loaded, errorText) } }) {
                                // The button label reflects the state the tap will leave behind:
                                // an active member shows Pause.
                                Text(if (member.active) "Pause" else "Resume")
                            }
                        },
                    )
                }
            }
        }

        // Adding is offered even with an empty list.
        Primary(
            label = "Add a team member",
            onClick = { showDialog.value = true },
            modifier = Modifier.padding(top = 20.dp),
        )
        Note("Each member gets their own partner ID and links. Your firm is credited and paid for their introductions.")
    }

    // The dialog is composed outside Screen so it layers above the team list.
    if (showDialog.value) {
        // Remembered inside the if block, so name and email are dropped when the dialog closes and
        // start empty each time it opens.
        val name = remember { mutableStateOf("") }
        val email = remember { mutableStateOf("") }
        // Submit gets the loader and the error state, so a successful add can refresh the list and
        // a failure can be shown.
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { teamScreenSubmit(scope, model, loaded, showDialog, name, email, errorText) },
            dismissButton = { teamScreenCancel(showDialog) },
            title = { Text("Add a team member", style = MaterialTheme.typography.titleMedium) },
            text = { teamScreenContent(name, email) },
        )
    }
}
