/*
 * Asks the API to approve self billing for this case by its id.
 */
package com.qualerex.team.ui.partner

import com.qualerex.team.AppModel
import com.qualerex.team.api.MyCase

suspend fun approveSelfBill(model: AppModel, mc: MyCase) {
    model.api.approveSelfBill(mc.id)
}
