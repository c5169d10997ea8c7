/*
 * Saves the weekly summary setting and reloads partner data, or shows a problem message on
 * failure.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState

import com.qualerex.team.AppModel

suspend fun setWeeklySummary(
    model: AppModel,
    on: Boolean,
    weekly: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    try {
        model.api.setWeeklySummary(on)
        model.reloadPartner()
    } catch (e: Exception) {
        // Puts the toggle back to its earlier state so it matches the server.
        weekly.value = !on
        problem.value = model.problem(e)
    }
}
