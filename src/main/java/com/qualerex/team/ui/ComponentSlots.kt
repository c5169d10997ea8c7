/*
 * Supplies shared composable slots: two row-scoped lambdas that draw nothing and a back-arrow
 * icon.
 */
package com.qualerex.team.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

@Suppress("unused", "UNUSED_DESTRUCTURED_PARAMETER_ENTRY")
internal object ComponentSlots {
    var emptyTrailing: @Composable RowScope.() -> Unit = {
    }

    var emptyRowLambdaSecond: @Composable RowScope.() -> Unit = {
    }

    /**
     * "Back" is the content description read by accessibility services, and the auto-mirrored
     * arrow flips in right-to-left layouts.
     */
    var backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
        )
    }
}
