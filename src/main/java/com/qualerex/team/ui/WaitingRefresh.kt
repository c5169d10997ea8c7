/*
 * Delegates to the model's refreshMe and returns its result.
 */
package com.qualerex.team.ui

import com.qualerex.team.AppModel

private suspend fun waitingRefresh(model: AppModel) = model.refreshMe()
