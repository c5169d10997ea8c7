package com.qualerex.team.ui.partner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerLinks
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Note
import com.qualerex.team.ui.OsCard
import com.qualerex.team.ui.Primary
import com.qualerex.team.ui.Problem
import com.qualerex.team.ui.SectionHeader
import com.qualerex.team.ui.firstName
import com.qualerex.team.ui.theme.os

import kotlinx.coroutines.launch

@Composable
private fun IntroduceScreen(me: PartnerMe, loaded: Loaded<PartnerLinks>, model: AppModel) {
    var fullName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    // Defaults to the first office. With no offices it is empty, so canSubmit stays false until
    // one is picked.
    var officeKey by remember { mutableStateOf(me.offices.firstOrNull()?.office ?: "") }
    var adviserKey by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var agreedToIntro by remember { mutableStateOf(false) }
    var agreedToUpdates by remember { mutableStateOf(true) }
    var confirmed by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Submitting needs consent, an office, a non-blank name and an email containing "@". The busy
    // check stops a second tap while a request is in flight.
    val canSubmit = !busy && agreedToIntro && officeKey.isNotEmpty() &&
        email.contains("@") && fullName.isNotBlank()

    // Only success sets this, and nothing clears it. The confirmation stays visible above the
    // emptied form for the next entry.
    confirmed?.let {
        OsCard(Modifier.padding(top = 12.dp)) {
            Text("✓ $it", color = os.acc)
        }
    }

    SectionHeader("The client")
    Field("Full name", fullName) { fullName = it }
    Field("Email address", email, KeyboardType.Email) { email = it }
    Field("Phone (optional)", phone, KeyboardType.Phone) { phone = it }
    Field("Country they live in (optional)", country) { country = it }

    SectionHeader("Who they’ll meet")
    val office = me.offices.firstOrNull { it.office == officeKey }
    Picker(
        label = "Office",
        value = office?.let { "${it.name} · ${it.country}" } ?: "Choose",
        options = me.offices.map { it.office to "${it.name} · ${it.country}" },
        onSelect = {
            officeKey = it
            adviserKey = ""   // an adviser from another office would not fit
        },
    )
    // Advisers are limited to the chosen office. The list is empty while links have not loaded,
    // leaving only the "free first" choice.
    val advisers = loaded.value?.advisers.orEmpty()
        .filter { it.office == officeKey }
    val adviser = advisers.firstOrNull { it.key == adviserKey }
    // The "" key stands for no preference. It is sent as a null adviserKey, and an empty
    // adviserKey finds no adviser, so the label falls back to the same text.
    Picker(
        label = "Adviser",
        value = adviser?.name ?: "Whoever is free first",
        options = listOf("" to "Whoever is free first") +
            advisers.map { it.key to it.name },
        onSelect = { adviserKey = it },
    )
    Field("A note for the adviser (optional)", note) { note = it }

    SectionHeader("Consent")
    Tick(
        "The client agreed to be introduced and contacted by Harborline",
        agreedToIntro,
    ) { agreedToIntro = it }
    Tick(
        "The client agreed that Harborline may tell me how their case is going",
        agreedToUpdates,
    ) { agreedToUpdates = it }

    Note(
        "We email the client an invitation to book. You make introductions only: " +
            "all advice comes from Harborline advisers.",
    )

    problem?.let { Problem(it) }
    Primary(
        "Introduce ${if (fullName.isBlank()) "the client" else firstName(fullName)}",
        enabled = canSubmit,
        Modifier.padding(top = 16.dp),
    ) {
        // Set before launching so the button disables at once, not after the coroutine starts.
        busy = true
        problem = null
        scope.launch {
            // Fields are trimmed. Blank optional fields are sent as null rather than empty
            // strings.
            if (model.introduce(
                    PartnerIntroduction(
                        client = ClientDraft(
                            fullName = fullName.trim(),
                            email = email.trim(),
                            phone = phone.trim().ifEmpty { null },
                            country = country.trim().ifEmpty { null },
                            channel = "referral-manual",
                        ),
                        officeContact = officeKey,
                        adviserKey = adviserKey.ifEmpty { null },
                        note = note.trim().ifEmpty { null },
                        clientConsented = agreedToIntro,
                        updatesConsented = agreedToUpdates,
                    ),
                )
            ) {
                // The message is built before fullName is cleared below. Moving the reset above it
                // would always give "The client".
                confirmed = "${fullName.ifBlank { "The client" }} was introduced. " +
                    "They have been emailed an invitation to book — you’ll see them " +
                    "in Introduced people from now on."
                // Only client-specific fields are reset. The office and the updates consent carry
                // over to the next introduction. Intro consent is cleared so each client must be
                // ticked again.
                fullName = ""
                email = ""
                phone = ""
                country = ""
                adviserKey = ""
                note = ""
                agreedToIntro = false
                // Data is reloaded only after a successful introduction.
                model.load()
            } else {
                problem = "That didn’t go through. Check the email address, and that " +
                    "you are still a contact of Harborline, then try again."
            }
            // Reached after both outcomes, so the button re-enables whether or not the
            // introduction went through.
            busy = false
        }
    }
}

@Composable
private fun Field(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

@Composable
private fun Picker(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    // Each Picker keeps its own open flag. Opening one dialog does not affect the other picker.
    var open by remember { mutableStateOf(false) }
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { open = true },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(label, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = os.mut1)
            Text(value, fontSize = 15.sp, color = os.ink1)
        }
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text(label) },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    options.forEach { (key, text) ->
                        Text(
                            text,
                            fontSize = 15.sp,
                            color = os.ink,
                            modifier =
                                Modifier.fillMaxWidth()
                                    .clickable {
                                        // The choice is reported before the dialog closes.
                                        // Dismissing or tapping Close leaves the current value
                                        // unchanged.
                                        onSelect(key)
                                        open = false
                                    }
                                    .padding(vertical = 8.dp),
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun Tick(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(
            text,
            fontSize = 14.sp,
            color = os.ink,
            modifier = Modifier.padding(top = 13.dp),
        )
    }
}
