/*
 * Approves a partner through the API, using the approval form's split and office picks.
 */
package com.qualerex.team.ui.team

import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.Names
import com.qualerex.team.api.PartnerRow

suspend fun approvePartnerAction(
    model: AppModel,
    row: PartnerRow,
    professional: Boolean,
    split: MutableState<String>,
    offices: MutableState<Set<String>>,
) = model.api.approvePartner(
    row.id,
    if (professional) split.value.replace(',', '.').toDouble() else 0.0,
    Names.getOffices().filter { it in offices.value },
)
