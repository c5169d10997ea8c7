/*
 * Starts authenticator setup through the API and stores either the result or a formatted problem
 * into state owned by the caller.
 */
package com.qualerex.team.ui

import androidx.compose.runtime.MutableState

import com.qualerex.team.AppModel
import com.qualerex.team.api.TotpSetup

private suspend fun secondStepAuthenticator(
    model: AppModel,
    setup: MutableState<TotpSetup?>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try { setup.value = model.api.beginAuthenticatorSetup() } catch (e: Exception) { problem.value = model.problem(e) }
    // Cleared whether the call returned or threw an Exception.
    busy.value = false
}
