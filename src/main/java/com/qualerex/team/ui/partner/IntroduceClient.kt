/*
 * Sends a client introduction built from the form fields, then shows a confirmation and resets the
 * form, or records a problem message on failure.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.Api
import kotlinx.serialization.json.put

suspend fun introduceClient(model: AppModel, name: MutableState<String>, email: MutableState<String>, office: MutableState<String>, shareProgress: MutableState<Boolean>, phone: MutableState<String>, country: MutableState<String>, adviser: MutableState<String>, note: MutableState<String>, sent: MutableState<String?>, agreed: MutableState<Boolean>, problem: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        model.api.introduce(
            Api.obj {
                put("name", name.value.trim())
                put("email", email.value.trim())
                put("office", office.value)
                // Sent as a constant true; the agreed field is only cleared after success.
                put("clientAgreed", true)
                put("shareProgress", shareProgress.value)
                // optional fields are only sent when filled in
                if (phone.value.trim().isNotEmpty()) put("phone", phone.value.trim())
                if (country.value.trim().isNotEmpty()) put("country", country.value.trim())
                // Adviser and office are sent untrimmed, so an adviser made only of spaces still
                // counts as filled in.
                if (adviser.value.isNotEmpty()) put("adviser", adviser.value)
                if (note.value.trim().isNotEmpty()) put("note", note.value.trim())
            }
        )
        sent.value = "${name.value.trim()} is introduced. We’ve emailed them an invitation to book."
        // Office and adviser survive the reset, and shareProgress goes back to true, so the next
        // introduction keeps those choices.
        name.value = ""; email.value = ""; phone.value = ""; country.value = ""; note.value = ""; agreed.value = false; shareProgress.value = true
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
    // Busy is cleared after either outcome, since both paths reach this line.
    busy.value = false
}
