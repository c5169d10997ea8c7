/*
 * Removes a team case through the API using only its id.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamCase

suspend fun removeCaseAction(model: AppModel, tc: TeamCase) = model.api.removeCase(tc.id)
