/*
 * Compose UI for a partner's side of the app, covering their introductions, a form to record a new
 * one, and a dialog showing a booking QR code. Each screen fetches its data through
 * rememberLoaded, which gives a Loaded holding a value, a problem, a loading flag and a reload
 * action; the UI branches on those instead of calling the API directly. ReferralsList reads a list
 * it is handed and pushes a referral id onto a shared navigation stack, which ReferralDetail then
 * loads by id. IntroduceScreen combines saved form state with two loads: the partner's existing
 * links, and the services for the chosen office. It then sends one IntroRequest. QRDialog fetches
 * PNG bytes, and its save button passes them to shareFile, which writes them to the cache and
 * hands a content URI to another app.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerReferral
import com.qualerex.team.ui.Divide
import com.qualerex.team.ui.EmptyLine
import com.qualerex.team.ui.ListRow
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.RowGroup
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.StagePill
import com.qualerex.team.ui.firstName
import com.qualerex.team.ui.rememberLoaded
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Loaded
import com.qualerex.team.api.ApiResult
import com.qualerex.team.api.IntroRequest
import com.qualerex.team.ui.SageField
import com.qualerex.team.ui.theme.Amber500
import com.qualerex.team.ui.theme.Cream
import com.qualerex.team.ui.theme.Ink2
import com.qualerex.team.ui.theme.OliveDeep
import com.qualerex.team.ui.theme.Sage200
import com.qualerex.team.ui.theme.Sage500
import com.qualerex.team.ui.theme.SageCanvas
import com.qualerex.team.ui.theme.Sand500
import kotlinx.coroutines.launch
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.qualerex.team.ui.copy
import com.qualerex.team.ui.share
import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.core.content.FileProvider
import java.io.File

// Lists the partner's introductions, split into in-progress and closed ones;
// tapping a row pushes its id onto the navigation stack.
@Composable
fun ColumnScope.ReferralsList(loaded: Loaded<List<PartnerReferral>>, stack: SnapshotStateList<String>) {
        // The problem is shown whenever present, even alongside an older value, so a failed reload
        // keeps the last list visible under the error.
        loaded.problem?.let { Problem(it) }
        // A null value means nothing has arrived yet; an empty list means the load succeeded with
        // no referrals.
        val referrals = loaded.value
        // Kotlin binds the else to the inner if, so a missing value with no problem shows the
        // spinner, and a missing value with a problem shows only the problem above.
        if (referrals == null) if (loaded.problem == null) Loading()
            else {}
        else {
            // The section loop below still runs on an empty list but renders nothing, because both
            // sections skip when empty.
            if (referrals.isEmpty()) EmptyLine("No introductions yet.")
            // Any stage other than "not_proceeding" or "paid" counts as in progress, including
            // stages this code does not name.
            val inFlight = referrals.filter { it.stage != "not_proceeding" && it.stage != "paid" }
            // List minus set removes every element equal to an in-progress one, so completed holds
            // exactly the "not_proceeding" and "paid" referrals in their original order.
            val completed = referrals - inFlight.toSet()
            // The sections appear in a fixed order, in progress first, and either one is omitted
            // when it has no items.
            listOf("In progress" to inFlight, "Closed" to completed).forEach { (title, items) ->
                if (items.isNotEmpty()) {
                    // The header carries the count, e.g. three in-progress referrals give "In
                    // progress · 3".
                    SectionHeader("$title · ${items.size}")
                    // Items in a group are separated by a divider before every row except the
                    // first.
                    RowGroup {
                        items.forEachIndexed { i, r ->
                            if (i > 0) Divide()
                            // Absent parts are dropped before joining, so a referral with an
                            // office and introducer but no adviser reads "<office> · by <first
                            // name>", with no empty segment.
                            val description = listOfNotNull(
                                r.officeName,
                                r.adviser?.let { "with ${it.firstName()}" },
                                r.introducer?.let { "by ${it.firstName()}" }
                            ).joinToString(" · ")
                            // Tapping a row appends the referral id to the stack, which is how
                            // navigation moves to the detail view for that id.
                            ListRow(title = r.client, subtitle = description,
                                trailing = {
                                    StagePill(r.stageName,
                                        complete = r.stage == "paid",
                                        muted = r.stage == "not_proceeding")
                                }) { stack.add(r.id) }
                        }
                    }
                }
            }
        }
}

@Composable
fun ReferralDetail(model: AppModel, id: String, onBack: () -> Unit) {
    // The load is keyed on id, so opening a different referral refetches it rather than showing
    // the previous one.
    val loaded = rememberLoaded(model, id) { model.api.partnerReferral(id) }
    // The title uses the client name once loaded and "Introduction" before that; the screen's
    // refresh action calls reload on the same Loaded.
    Screen(loaded.value?.client ?: "Introduction", onBack, loaded.loading, { loaded.reload() }) {
        // The whole Loaded is passed on, so the detail content handles its own loading and problem
        // states.
        ReferralDetailScreen(loaded)
    }
}

@Composable
private fun IntroduceScreen(model: AppModel, me: PartnerMe) {
    // This scope outlives individual clicks, so the submit request keeps running across
    // recompositions until the screen leaves composition.
    val scope = rememberCoroutineScope()
    // This partner's existing links, used to disable offices already introduced.
    val links = remember(model) { suspend { model.api.partnerLinks() } }
    // Empty keys mean the links load once for this model and are not refetched when form fields
    // change.
    val loaded = rememberLoaded(model, keys = emptyArray<Any?>(), load = links)
    // Text fields use rememberSaveable, so typed values survive configuration changes, while the
    // result, error and submitting flags below use plain remember and reset.
    var name by rememberSaveable{ mutableStateOf("") }
    var email by rememberSaveable{ mutableStateOf("") }
    var phone by rememberSaveable{ mutableStateOf("") }
    var notes by rememberSaveable{ mutableStateOf("") }
    // singleOrNull gives the office only when the partner has exactly one; with zero or several it
    // starts empty, and the user must choose.
    var office by rememberSaveable { mutableStateOf(me.offices.singleOrNull()?.office ?: "") }
    var serviceName by rememberSaveable{ mutableStateOf("") }
    var serviceValue by rememberSaveable{ mutableStateOf("") }
    var confirmed by rememberSaveable { mutableStateOf(false) }
    // Defaults to checked, unlike the understanding checkbox, which starts unchecked.
    var acceptPost by rememberSaveable { mutableStateOf(true) }
    // Holds the trimmed client name after a successful submit; the form fields are not cleared
    // afterwards.
    var introduced by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }   // true while the introduction is being sent

    // Example: name "Ann", email "a@b", a chosen office and the understanding box ticked give
    // true; phone and the services fields play no part in the check.
    val valid = name.isNotBlank() && email.contains("@") && office.isNotEmpty() && confirmed && !submitting

    Screen("Introduce a client") {
        // Until links load, this is empty, so no office is marked as already introduced.
        val linkedOffices = loaded.value?.offices?.mapTo(mutableSetOf()) { it.office } ?: emptySet()
        val singleOffice = me.offices.size == 1
        // Single-office partners never get the warning, even if their only office is linked.
        val takenByYou = !singleOffice && office in linkedOffices

        // How the introduction works, shown before the form.
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SageCanvas)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("How this works", fontWeight = FontWeight.Bold, color = OliveDeep)
                Text("• We email the client a personal introduction to you, included on your behalf.",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Text("• We'll reach out within 24 hours. If we don't, ping your partner contact at the practice.",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Text("• You earn commission only if the client signs with that practice (signed-contract trigger, not ticket).",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
            }
        }
        // The early return skips the rest of the form while links load, so office cards never
        // appear without their disabled state.
        if (loaded.loading) { CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally)); return@Screen }
        // With no offices the form is not shown at all, since the office would stay empty and
        // submission could never be enabled.
        if (me.offices.isEmpty()) { Text("No practice has been made visible to you yet."); return@Screen }
        // Shown after a successful submit; it stays until the composable leaves.
        introduced?.let { Text("Introduction recorded for $it.", color = OliveDeep) }

        // Editing the name clears the error. The name field shows as errored for any error whose
        // text lacks "@", including the 409 message set on submit.
        SageField("Client name", name, { name = it; err = null }, error = err != null && !err!!.contains("@"))
        // With a server error present, the email field is flagged only if that message mentions
        // "@"; otherwise it is flagged locally when something is typed without "@".
        SageField("Email (contact rule)", email, { email = it },
            error = err?.contains("@") ?:  (email.isNotEmpty() && !email.contains("@")),
            helper = "Matches an existing profile → their request is attributed to you.")
        SageField("Phone (contact rule)", phone, { phone = it },
            helper = "(email or phone required)")
        SageField("Notes (optional)", notes, { notes = it }, single = false)

        // Single-office partners get their only practice preselected and shown read-only.
        // Multi-office partners pick one; practices they have already introduced are disabled.
        Text("Practice", fontWeight = FontWeight.Bold, color = OliveDeep)
        // The single-office card is disabled, so its click never fires and the preselected office
        // cannot be changed here.
        if (singleOffice) {
            Card(
                onClick = { office = me.offices.first().office }, enabled = false,
                colors = CardDefaults.cardColors(containerColor = Cream),
                border = BorderStroke(1.dp, Sage200),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, null, tint = Sage500)
                    Column(Modifier.weight(1f)) {
                        Text(me.offices.first().label, fontWeight = FontWeight.SemiBold, color = OliveDeep)
                        Text(me.offices.first().office, style = MaterialTheme.typography.bodySmall, color = Ink2)
                    }
                }
            }
        } else {
            // One card per office. The selected one gets a thicker highlighted border and canvas
            // background.
            me.offices.forEach { o ->
                val takenForYou = o.office in linkedOffices
                // Clicks on an already-linked office are ignored both by the disabled card and by
                // the guard inside onClick.
                Card(
                    onClick = { if (!takenForYou) { office = o.office } }, enabled = !takenForYou,
                    colors = CardDefaults.cardColors(containerColor = if (o.office == office) SageCanvas else Cream),
                    border = BorderStroke(2.dp, if (o.office == office) Sage500 else Sage200),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(o.label, fontWeight = FontWeight.SemiBold)
                            Text(o.office, style = MaterialTheme.typography.bodySmall, color = Ink2)
                        }
                        // A linked office shows the label in place of the check, even if it is the
                        // current selection.
                        if (takenForYou) Text("Already introduced", style = MaterialTheme.typography.labelSmall, color = Ink2)
                        else if (o.office == office) Icon(Icons.Filled.Check, null, tint = Sage500)
                    }
                }
            }
        }
        // The selection itself is not blocked, so an office preselected or chosen before links
        // loaded can still be the current one here.
        if (takenByYou) Text("You've already introduced a client for this practice.", color = Amber500, style = MaterialTheme.typography.bodySmall)

        // Services known for the selected practice, loaded once a practice is chosen.
        val services = office.takeIf { it.isNotEmpty() }?.let { rememberLoaded(model, it) { model.api.partnerServices(it) } }
        // The card appears only once a non-empty list has loaded; an empty list, a failure or a
        // pending load show nothing.
        services?.value?.takeIf { it.isNotEmpty() }?.let { known ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SageCanvas)) {
                Column(Modifier.padding(12.dp)) {
                    Text("Services to confirm before the client calls", fontWeight = FontWeight.Bold, color = OliveDeep)
                    known.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall, color = Ink2) }
                    Text("Referrals outside these are still attributed only if Fernway recognises the service reference.",
                        style = MaterialTheme.typography.bodySmall, color = Ink2)
                }
            }
        }

        // Free text; left blank it is sent as null.
        SageField("Service enquired about (if known)", serviceName, { serviceName = it })
        // Parsed on submit: blank or non-numeric input such as "1,200" becomes null rather than
        // blocking submission.
        SageField("Value (optional, NZD)", serviceValue, { serviceValue = it })

        // Commission terms and the consent checkboxes.
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Cream)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("What the 20% covers", fontWeight = FontWeight.SemiBold, color = OliveDeep)
                Text("Fernway charges each client a standard setup fee, and subscription thereafter. You receive 20% of the setup fee paid by clients you refer. " +
                    "The commission is administered independently of how Fernway chooses to work with the client (you'll receive the same share whether the client goes " +
                    "ticket-based or signs a contract).",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Text("Mara Quill handles applications and clients. Your practice is never notified directly — your agreement is solely with Mara Quill.",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Text("For transparency: when issuing or requesting a tax invoice, the amount due is simply this 20% commission on the setup fee. We set our prices on non-sale; the commission is a separate service to introduce the client.",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Text("You earn commission only when the client signs a contract with that practice. Ticket-based work does not attract commission.",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Text("Two limits you should know: Fernway will not make contact unless you provide at least a phone number or a real email — it's the only way we can safely move forward without a relationship. And the commission only arises if Fernway is the one onboarding the client (bare phone number, or a service type we know we handle). Queries for other services go to Tobin Ash's aunt directly and no commission is owed.",
                    style = MaterialTheme.typography.bodySmall, color = Ink2)
                Spacer(Modifier.height(4.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // This box feeds valid, so submission stays disabled until it is ticked.
                    Checkbox(checked = confirmed, onCheckedChange = { confirmed = it })
                    Text("I understand the 20% covers introduction only, and that no commission applies to ticket work.",
                        style = MaterialTheme.typography.bodySmall, color = Ink2)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = acceptPost, onCheckedChange = { acceptPost = it })
                    Text("Fernway may email the prospect ONE short greeting that names me as the referrer, only if they don't already have an account. I'm not invited to their ticket or their call.",
                        style = MaterialTheme.typography.bodySmall, color = Ink2)
                }
            }
        }

        // Only error texts containing "@", "reference" or "fee" are shown under the consent card;
        // other messages appear only through the field error flags.
        err?.takeIf { it.contains("@") || it.contains("reference") || it.contains("fee") }?.let { Text(it, color = Sand500) }
        Button(
            onClick = {
                scope.launch {
                    // Setting submitting disables the button straight away, which stops a second
                    // tap from sending a duplicate request.
                    submitting = true; err = null
                    // Text values are trimmed, while office is sent as stored.
                    when (val r = model.api.introduceClient(IntroRequest(
                        name.trim(), email.trim(), phone.trim(), notes.trim(), office,
                        serviceName.ifBlank { null },
                        serviceValue.ifBlank { null }?.let { v -> v.toDoubleOrNull() }))){
                        is ApiResult.Err -> { err = if (r.code == 409) "Already introduced for this client" else r.message
                            submitting = false }
                        is ApiResult.Ok -> { submitting = false; introduced = name.trim() }
                    }
                }
            },
            enabled = valid && !submitting, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Sage500),
        ) { Text(if (submitting) "Sending…" else "Record the introduction") }
    }
}

// Shows the booking QR code of an office, or of one adviser at that office.
@Composable
fun QRDialog(
    model: AppModel,
    office: String,
    adviser: String?,
    title: String,
    close: () -> Unit,
) {
    // Read here in composable scope because the save click handler runs outside composition and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    // Keyed on office and adviser, so opening the dialog for another adviser fetches a new image.
    val png = rememberLoaded(model, office, adviser) {
        // The endpoint returns raw image bytes, not parsed JSON, which is why bytes is used.
        model.api.bytes(
            "/api/partner/qr",
            buildMap {
                put("office", office)
                put("format", "png")
                // The adviser parameter is omitted entirely for an office-wide code rather than
                // sent empty.
                if (adviser != null) put("adviser", adviser)
            },
        )
    }
    // Save acts only once the PNG has loaded; until then its button is disabled.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The image shows a spinner until bytes arrive, keeping the dialog size stable
                // while loading.
                qrDialogImage(png, title)
            }
        },
        confirmButton = { qrDialogSaveButton(png, context, adviser, office) },
        dismissButton = { qrDialogCloseButton(close) },
    )
}

// Content of the QR dialog: the code image, shown once loaded, and its save and close buttons.
@Composable
private fun qrDialogImage(bytes: Loaded<ByteArray>, label: String) {
    // Null means the bytes are still loading, so a spinner is shown.
    val data = bytes.value
    if (data == null) Loading()
    else {
        // Decoding is remembered per byte array, so recomposition does not re-decode the PNG.
        val bmp = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size).asImageBitmap() }
        // FilterQuality.None scales with nearest-neighbour sampling, keeping QR module edges sharp
        // at 240dp instead of blurring them.
        Image(bmp, contentDescription = "QR code for $label",
            modifier = Modifier.size(240.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp),
            filterQuality = FilterQuality.None)
    }
}

@Composable
private fun qrDialogSaveButton(bytes: Loaded<ByteArray>, context: Context, adviser: String?, office: String) {
    // The handler is remembered against its inputs, so a new Loaded or context gives a new lambda
    // that reads the current bytes.
    val onClick: () -> Unit = remember(bytes, context, adviser, office) { {
        // Falls back to the office in the file name when there is no adviser.
        bytes.value?.let { context.shareFile(it, "qualerex-qr-${adviser ?: office}.png", "image/png") }
    } }
    // Disabled until bytes arrive, which matches the null check inside the handler.
    TextButton(onClick = onClick, enabled = bytes.value != null) { Text("Save image") }
    }

@Composable
private fun qrDialogCloseButton(onDismiss: () -> Unit) {
    // Only invokes the dismiss callback; closing the dialog is up to the caller.
    TextButton(onClick = onDismiss) { Text("Close") }
    }

// Writes the bytes to the cache and opens or shares them through a chooser.
fun Context.shareFile(bytes: ByteArray, name: String, mime: String, open: Boolean = false) {
    // All shared files go in one cache subfolder; mkdirs does nothing if it already exists.
    val dir = File(cacheDir, "shared").apply { mkdirs() }
    // A file with the same name is overwritten, so saving the same QR twice reuses one cache
    // entry.
    val file = File(dir, name).apply { writeBytes(bytes) }
    // getUriForFile needs a FileProvider registered under this authority whose paths cover the
    // cache subfolder; otherwise it throws.
    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
    // With open set, the URI is the intent data for viewing; otherwise it goes as EXTRA_STREAM for
    // sending, and the QR save uses this default.
    val intent = if (open) android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, mime)
                 else android.content.Intent(android.content.Intent.ACTION_SEND).setType(mime)
                     .putExtra(android.content.Intent.EXTRA_STREAM, uri)
    // Without this flag the chosen app could not read the content URI, which is private to this
    // app.
    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser lets the user pick the target app each time; the null title leaves the system
    // default text.
    startActivity(android.content.Intent.createChooser(intent, null))
}
