/*
 * Same flow as the partner variant: accept me.terms.current, reload partner state, close, or turn
 * any exception into problem text.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe

suspend fun acceptTermsPublic(model: AppModel, me: PartnerMe, close: () -> Unit, problem: MutableState<String?>) {
    try {
        model.api.acceptTerms(me.terms.current)
        model.reloadPartner()
        close()
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
}
