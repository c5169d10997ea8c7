/*
 * Fixed button and field label contents for the team app, as composable lambdas; the RowScope ones
 * match button content slots.
 */
package com.qualerex.team.ui.team

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val joinButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Join") }

internal val nameEmailOrCountryTextLambda: @Composable () -> Unit =
    { Text("Name, email or country") }

internal val markAllReadButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Mark all read") }
