/*
 * Approves a referral's pending review through the API by passing true.
 */
package com.qualerex.team.ui.team

import com.qualerex.team.AppModel
import com.qualerex.team.api.Referral

suspend fun decideReviewApproveAction(model: AppModel, referral: Referral) = model.api.decideReview(referral.id, true)
