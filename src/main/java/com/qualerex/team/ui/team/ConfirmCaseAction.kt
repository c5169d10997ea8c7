/*
 * Confirms a team case with an amount and the issued field's text trimmed.
 */
package com.qualerex.team.ui.team

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.TeamCase

suspend fun confirmCaseAction(model: AppModel, tc: TeamCase, amount: Double, issued: MutableState<String>) =
    model.api.confirmCase(tc.id, amount, issued.value.trim())
