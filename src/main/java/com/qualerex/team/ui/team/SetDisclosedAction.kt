/*
 * Marks a team case disclosed through the API, using the value that today() returns.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamCase
import com.qualerex.team.ui.today

suspend fun setDisclosedAction(model: AppModel, tc: TeamCase) =
    model.api.setDisclosed(tc.id, today())
