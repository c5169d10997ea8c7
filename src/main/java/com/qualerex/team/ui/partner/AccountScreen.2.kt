package com.qualerex.team.ui.partner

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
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

@Composable
fun MyAccountScreen(model: AppModel, onBack: () -> Unit, onSendLink: () -> Unit) {
    // Tab 0 is status, and any other value shows revenue. remember keeps the tab only while this
    // screen stays composed, so it resets to 0 when it is recreated.
    val tab = remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().background(os.bg)) {
        TopBar("My commission", back = onBack)
        PartnerTabs(tab)

        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            if (tab.intValue == 0) {
                statusContent(model, onSendLink)
            } else {
                RevenueScreen(model)
            }
        }
    }
}

@Composable
private fun PartnerTabs(tab: MutableIntState) {
    val labels = listOf("My status", "Revenue")
    Row(
        Modifier.fillMaxWidth().background(os.surface).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { i, label ->
            val active = i == tab.intValue
            Box(
                Modifier.weight(1f)
                    .padding(top = 12.dp, bottom = 10.dp).semantics { role = Role.Tab }
                    .clickable { tab.intValue = i },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (active) os.green800 else os.ink3,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
                if (active) {
                    Box(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth(0.6f).height(2.dp)
                            .background(os.green700),
                    )
                }
            }
        }
    }
}

/**
 * A problem set on this screen, such as a failed export, takes priority over the load problem, and
 * only one of them is shown.
 */
@Composable
private fun ColumnScope.revenueContent(
    loaded: Loaded,
    problemState: MutableState<String?>,
    caseState: MutableState<MyCase?>,
    yearState: MutableIntState,
    scope: CoroutineScope,
    context: android.content.Context,
    model: AppModel,
) {
    (problemState.value ?: loaded.problem)?.let { Problem(it) }
    // A missing or non-PartnerCases value stops here, so nothing below draws without data. The
    // spinner shows only while there is no problem, so a failed load leaves just the problem
    // message.
    val cases = loaded.value as PartnerCases? ?: run {
        if (loaded.problem == null) Loading()
        return
    }

    if (cases.totals.thisYear.isNotEmpty()) {
        SectionHeader("${cases.totals.year} so far")
        // Sorting by currency key keeps the cards in a stable order across recompositions.
        cases.totals.thisYear.toSortedMap().forEach { (currency, bucket) ->
            OsCard(Modifier.padding(bottom = 10.dp)) {
                Row { Text("Paid", color = os.ink2, modifier = Modifier.weight(1f)); Text(money(bucket["paid"] ?: 0.0, currency), color = os.ink, fontWeight = FontWeight.SemiBold) }
                Row {
                    Text("On its way", color = os.ink2, modifier = Modifier.weight(1f))
                    // Missing buckets count as zero. For example, confirmed 100 + ready_to_invoice
                    // 50 + no invoiced key = 150 on its way. "paid" is kept out of this sum.
                    val ahead = (bucket["confirmed"] ?: 0.0) + (bucket["ready_to_invoice"] ?: 0.0) + (bucket["invoiced"] ?: 0.0)
                    Text(money(ahead, currency), color = os.ink, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Only positive balances get a card. Zero or negative amounts show nothing.
    cases.totals.clawbackOwed.filterValues { it > 0 }.forEach { (currency, amount) ->
        OsCard(Modifier.padding(top = 10.dp)) {
            Text(
                "${money(amount, currency)} was clawed back by a provider and will be set " +
                    "against your next payment.",
                color = os.ink2,
            )
        }
    }

    // These two filters split the list, so each case appears in exactly one group, and a group
    // with no cases gets no header.
    val ready = cases.cases.filter { it.status == "ready_to_invoice" }
    val other = cases.cases.filter { it.status != "ready_to_invoice" }

    if (ready.isNotEmpty()) {
        SectionHeader("Ready to invoice \u00b7 ${ready.size}")
        CaseGroup(ready) { selectCase(caseState, it) }
    }
    if (other.isNotEmpty()) {
        SectionHeader("Cases")
        CaseGroup(other) { selectCase(caseState, it) }
    }
    // This message appears only when both groups are empty.
    if (cases.cases.isEmpty()) {
        EmptyLine("No cases yet. When a client you introduced takes out a policy, its share appears here.")
    }

    SectionHeader("Statements")
    OsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Years can't go below 2026 or past the device's current calendar year.
            TextButton(
                onClick = { setRevenueYear(yearState, yearState.intValue - 1) },
                enabled = yearState.intValue > 2026,
            ) { Text("-") }
            Text(
                yearState.intValue.toString(),
                color = os.ink,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = { setRevenueYear(yearState, yearState.intValue + 1) },
                enabled = yearState.intValue < LocalDate.now().year,
            ) { Text("+") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf("pdf" to "application/pdf", "csv" to "text/csv").forEach { (format, type) ->
                Secondary(format.uppercase(), modifier = Modifier.weight(1f)) {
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

@Composable
private fun CaseGroup(cases: List<MyCase>, onOpen: (MyCase) -> Unit) {
    OsCard(Modifier.padding(top = 0.dp)) {
        cases.forEachIndexed { i, case ->
            if (i > 0) HorizontalDivider(color = os.elev)
            Cell(
                headline = case.clientName,
                support = listOfNotNull(
                    case.product,
                    case.carrier,
                    case.dateOfDeath?.let { "died $it" }
                        ?: case.dateSurveyed?.let { "surveyed $it" }
                        ?: case.dateWritten?.let { "written $it" },
                ).joinToString(" \u00b7 ").ifBlank { null },
                trailing = case.shareExpected?.let { money(it, case.currency) } ?: "In progress",
                onClick = { onOpen(case) },
            )
        }
    }
}

@Composable
private fun CaseDetailSheet(case: MyCase, lines: List<MyCaseLine>, onDismiss: () -> Unit) {
    // Any other status, including "ready_to_invoice", is headed "Expected".
    val headline = when (case.status) {
        "paid" -> "Paid to you"
        "invoiced" -> "Invoiced"
        "confirmed" -> "Confirmed"
        else -> "Expected"
    }
    // asOf keeps its first ten characters, the date part of an ISO-8601 timestamp. A source of
    // "fixtures" marks the figures as fake.
    Money(
        title = "${case.clientName} \u00b7 ${case.product ?: "Case"}",
        hero = HeroLine(headline, money(case.shareExpected, case.currency)),
        lines = listOfNotNull(
            case.carrier?.let { Line("Provider", it) },
            case.dateOfDeath?.let { Line("Date of death", it) },
            case.dateSurveyed?.let { Line("Surveyed", it) },
            case.dateSubmitted?.let { Line("Submitted", it) },
            case.dateWritten?.let { Line("Written", it) },
            Line("Received from provider", money(case.grossReceived, case.currency)),
            Line("Your share (net)", money(case.shareNet, case.currency)),
            Line("Your share (expected)", money(case.shareExpected, case.currency)),
        ),
        source = Source(
            system = "Commission basis",
            asOf = case.asOf.take(10),
            isFake = case.source == "fixtures",
        ),
        body = {
            if (case.status == "paid") {
                Text(
                    "This is what we paid to you.",
                    textAlign = TextAlign.Center,
                    color = os.green800,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (lines.isNotEmpty()) {
                Text(
                    "HOW WE GOT THERE",
                    color = os.ink3,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.fillMaxWidth(),
                )
                lines.forEach {
                    Row {
                        // rate is a fraction, so 0.125 is shown as "12.50%".
                        Text("${"%.2f".format(it.rate * 100)}%", color = os.green800, modifier = Modifier.padding(end = 8.dp))
                        Text(it.explanation, color = os.ink2)
                    }
                }
            }
            Note("No PHI, dates of death or diagnoses are shown. Percentages only.")
        },
        onDone = onDismiss,
    )
}

private fun selectCase(state: MutableState<MyCase?>, mc: MyCase) { state.value = mc }

private fun setRevenueYear(state: MutableIntState, y: Int) { state.intValue = y }

private fun exportStatement(
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    format: String,
    mimeType: String,
    yearState: MutableIntState,
    problemState: MutableState<String?>,
) {
    scope.launch {
        // The year is read when the coroutine runs, so the export uses the year shown at the time
        // of the tap.
        when (val r = model.api.exportStatement(yearState.intValue, format)) {
            is Outcome.Success -> {
                // A failure while sharing is turned into the same problem banner as a failed
                // export, instead of escaping the coroutine.
                try {
                    shareStatement(context, r.value, format, mimeType)
                } catch (e: Exception) {
                    problemState.value = "Couldn't prepare the file."
                }
            }
            is Outcome.Failure -> problemState.value = "Couldn't export your statement. Try again."
        }
    }
}
