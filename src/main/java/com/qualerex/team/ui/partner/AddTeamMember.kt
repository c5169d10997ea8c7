/*
 * Adds a team member using the trimmed name and email, then reloads the team list so the new
 * member appears.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamMember
import com.qualerex.team.ui.Loaded

suspend fun addTeamMember(model: AppModel, team: Loaded<List<TeamMember>>, name: MutableState<String>, email: MutableState<String>, problem: MutableState<String?>) {
    try {
        // The reload runs only after the add succeeds.
        model.api.addTeamMember(name.value.trim(), email.value.trim()); team.reload()
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
}
