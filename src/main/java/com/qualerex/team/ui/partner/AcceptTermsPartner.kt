/*
 * Accepts the current terms version, reloads partner data, and only then calls close; a failure in
 * either step leaves it open.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe

suspend fun acceptTermsPartner(model: AppModel, me: PartnerMe, close: () -> Unit, problem: MutableState<String?>) {
    try {
        model.api.acceptTerms(me.terms.current)
        model.reloadPartner()
        close()
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
}
