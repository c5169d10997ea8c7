/*
 * Fixed English Stop and Ask labels as RowScope composables, fitting button content slots.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope

internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Stop")
}

internal val askButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Ask")
}
