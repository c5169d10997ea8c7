/*
 * Moves a referral to "not_proceeding" with the reason field trimmed, so an all-blank reason is
 * sent as an empty string.
 */
package com.qualerex.team.ui.team

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.Referral

suspend fun notProceedingAction(model: AppModel, referral: Referral, reason: MutableState<String>) =
    model.api.moveReferral(referral.id, "not_proceeding", reason.value.trim())
