/*
 * Creates a team chat through the model's API and passes its id and display name to made; any
 * exception skips made and sets problem from model.problem.
 */
package com.qualerex.team.ui.team

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamPerson
import com.qualerex.team.ui.Loaded

internal suspend fun submitNewChat(
    model: AppModel,
    made: (String, String) -> Unit,
    title: MutableState<String>, chosen: MutableState<Set<String>>,
    people: Loaded<List<TeamPerson>>,
    problem: MutableState<String?>,
) {
    try {
        // Trimming means a title of only spaces goes to the API as an empty string.
        val id = model.api.createTeamChat(title.value.trim(), chosen.value.toList())
        // Without a title, the chat is named after its chosen members.
        val name = title.value.trim().ifEmpty {
            (people.value ?: emptyList()).filter { it.id in chosen.value }.joinToString(", ") { it.name }
        }
        made(id, name)
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
}
