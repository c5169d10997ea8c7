/*
 * Keeps the label text for the email, code and sign-out controls as reassignable composable
 * lambdas; they are plain vars, so Compose does not observe it when one is swapped.
 */
package com.qualerex.team.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

@Suppress("unused", "UNUSED_DESTRUCTURED_PARAMETER_ENTRY")
internal object AppSlots {
    var emailLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Email address")
    }

    var codeLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("6-digit code")
    }

    /**
     * The RowScope receiver means this can only be invoked inside a Row-scoped content slot.
     */
    var useDifferentEmail: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Use a different email")
    }

    var codeLabelSecond: @Composable () -> Unit = {
        androidx.compose.material3.Text("6-digit code")
    }

    var signOut: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Sign out", textAlign = TextAlign.Center)
    }
}
