/*
 * Supplies fixed-content Compose lambdas for the partner app screens, each created once in this
 * object and returned as the same instance on every access. RowScope values fit button content,
 * ColumnScope values fit column-style content slots, and values without a receiver fit title
 * slots.
 */
package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.theme.os

/**
 * Holds the Compose lambda instances shared by the partner app screens.
 */
internal object PartnerAppSlots {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Share",
        )
    }

    internal val qrLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "QR",
        )
    }

    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy",
        )
    }

    /**
     * Shows the same text as qrLabel but is a distinct instance; closeLabelSecond relates to
     * closeLabel in the same way.
     */
    internal val qrLabelSecond: @Composable RowScope.() -> Unit = {
        Text(
            text = "QR",
        )
    }

    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not now",
        )
    }

    internal val introducerTermsTitle: @Composable () -> Unit = {
        Text(
            text = "Introducer terms",
        )
    }

    /**
     * Takes its color from os.ink2 in the theme package, while the other entries keep the default
     * color of Text.
     */
    internal val approvalPendingNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Our network is approving your introducer arrangement. You can introduce clients now; your shares are paid once it is approved.",
            color = os.ink2,
        )
    }

    internal val closeLabelSecond: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    /**
     * Only calls Loading(); the call does not use the ColumnScope receiver, but the receiver lets
     * this lambda be passed where ColumnScope content is expected.
     */
    internal val loadingContent: @Composable ColumnScope.() -> Unit = {
        Loading()
    }

    internal val acceptTermsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "I accept these terms",
        )
    }
}
