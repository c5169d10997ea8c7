/*
 * Sends the partner's billing details and self-billing consent to the API, then clears the bank
 * field, marks the form saved and reloads the payment data, or shows a problem message on failure.
 */
package com.qualerex.team.ui.partner

import androidx.compose.runtime.MutableState

import com.qualerex.team.AppModel
import com.qualerex.team.api.Payment
import com.qualerex.team.ui.Loaded

suspend fun savePayment(
    model: AppModel,
    p: Payment?,
    data: Loaded<Payment?>,
    address: MutableState<String?>,
    taxId: MutableState<String?>,
    bank: MutableState<String>,
    agree: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // True only when the box is ticked and no agreement time is stored yet; takeIf turns false
        // into null, so consent is never sent twice.
        val firstAgreement = agree.value && p?.selfBillingAgreedAt == null
        model.api.savePayment(
            billingAddress = address.value?.trim() ?: "",
            vatNumber = taxId.value?.trim() ?: "",
            // Blank bank details are sent as null
            bankDetails = bank.value.trim().ifEmpty { null },
            agreeSelfBilling = firstAgreement.takeIf { it },
        )
        bank.value = ""
        saved.value = true
        problem.value = null
        data.reload()
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
    // Runs after both success and a caught failure.
    busy.value = false
}
