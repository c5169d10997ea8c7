/*
 * Rejects a referral's pending review through the API by passing false.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.AppModel
import com.qualerex.team.api.Referral

suspend fun decideReviewRejectAction(model: AppModel, referral: Referral) = model.api.decideReview(referral.id, false)
