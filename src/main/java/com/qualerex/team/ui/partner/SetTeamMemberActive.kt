/*
 * Flips a team member's active flag through the API and reloads the team list, or shows a problem
 * message on failure.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState

import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamMember
import com.qualerex.team.ui.Loaded

suspend fun setTeamMemberActive(
    model: AppModel,
    m: TeamMember,
    team: Loaded<List<TeamMember>>,
    problem: MutableState<String?>,
) {
    try {
        // The new value is the opposite of the member's current state.
        model.api.setTeamMember(m.id, !m.active)
        team.reload()
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
}
