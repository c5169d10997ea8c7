/*
 * Renders one row of a lazy chat list, looking up the Shown item at the given index and drawing it
 * as a Bubble. The menu target and the problem text are shared MutableState holders, so writes
 * here reach any composable that reads them.
 */
package com.qualerex.team.ui.team

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.messaging.Shown
import com.qualerex.team.ui.team.fling.FlingController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatItemContent (
    val items: List<Shown>,
    val fling: FlingController,
    val coroutineScope: CoroutineScope,
    val model: AppModel,
    val context: Context,
    val menuFor: MutableState<Shown?>,
    val problem: MutableState<String?>
) {
    // Long-press opens the menu for this item; tapping an attachment opens it in the background.
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list and must lie within items.
        val shown = items[i]
        Bubble(shown, fling, { menuFor.value = shown }, {
            // openAttachment runs in coroutineScope, and any string it passes to its callback is
            // stored in problem.
            coroutineScope.launch { openAttachment(model, context, it) { problem.value = it } }
        })
    }

}
