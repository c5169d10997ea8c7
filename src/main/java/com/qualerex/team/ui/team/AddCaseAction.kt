/*
 * Sends the add-case form's fields to the API for one referral.
 */
package com.qualerex.team.ui.team

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.Referral

/**
 * An empty provider is sent as null; a fee of "12,5" becomes 12.5, and an unparsable fee is sent
 * as null.
 */
suspend fun addCaseAction(
    model: AppModel,
    referral: Referral,
    product: MutableState<String>,
    provider: MutableState<String>,
    currency: MutableState<String>,
    fee: MutableState<String>,
) = model.api.addCase(
    referral.id,
    product.value,
    provider.value.ifEmpty { null },
    currency.value,
    fee.value.replace(',', '.').toDoubleOrNull(),
)
