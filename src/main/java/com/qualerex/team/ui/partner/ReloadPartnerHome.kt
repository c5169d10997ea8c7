/*
 * Refreshes the partner home by delegating entirely to the model's partner reload.
 */
package com.qualerex.team.ui.partner

import com.qualerex.team.AppModel

suspend fun reloadPartnerHome(model: AppModel) {
    model.reloadPartner()
}
