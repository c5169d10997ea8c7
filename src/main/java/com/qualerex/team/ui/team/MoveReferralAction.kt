/*
 * Moves a referral to the given key, with null sent as the reason.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.AppModel
import com.qualerex.team.api.Referral

suspend fun moveReferralAction(model: AppModel, referral: Referral, key: String) =
    model.api.moveReferral(referral.id, key, null)
