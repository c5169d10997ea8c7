package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the Compose lambda instances shared by the account screen.
 */
internal object ComposableSingletonsAccountScreenKt {
    /**
     * Each value is built once with the object, so callers pass the same lambda instance on every
     * recomposition and an unchanged slot can be skipped. RowScope receivers fit row-based content
     * slots such as a Material3 Button.
     */
    internal val lambda1063287418: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val lambda1751237850: @Composable RowScope.() -> Unit = {
        Text(
            text = "Add",
        )
    }

    /**
     * The escape is the single left-pointing angle quotation mark; the next value holds its
     * right-pointing pair.
     */
    internal val lambda431560300: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2039",
        )
    }

    internal val lambda660422123: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u203a",
        )
    }

    internal val lambda529729521: @Composable RowScope.() -> Unit = {
        Text(
            text = "I accept these terms",
        )
    }

    internal val lambda804199964: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    /**
     * Same text as the first "Close" but a separate instance, so editing one label leaves the
     * other unchanged.
     */
    internal val lambda796267556: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val lambda1332796716: @Composable RowScope.() -> Unit = {
        Text(
            text = "View invoice",
        )
    }

    internal val lambda1571913117: @Composable () -> Unit = {
        Text(
            text = "Introducer terms",
        )
    }

    internal val lambda1918547957: @Composable RowScope.() -> Unit = {
        Text(
            text = "Preview the invoice we prepared",
        )
    }

    internal val lambda1113170807: @Composable () -> Unit = {
        Text(
            text = "Invoice number",
        )
    }

    /**
     * The format in parentheses is display text only; nothing here checks the entered date.
     */
    internal val lambda756144974: @Composable () -> Unit = {
        Text(
            text = "Invoice date (YYYY-MM-DD)",
        )
    }

    internal val lambda2138762341: @Composable () -> Unit = {
        Text(
            text = "Address for invoices",
        )
    }

    internal val lambda1552276676: @Composable () -> Unit = {
        Text(
            text = "Tax ID (NIF, VAT number)",
        )
    }

    internal val lambda827213375: @Composable () -> Unit = {
        Text(
            text = "Add a team member",
        )
    }

    internal val lambda802412814: @Composable () -> Unit = {
        Text(
            text = "Name",
        )
    }

    internal val lambda1080520777: @Composable () -> Unit = {
        Text(
            text = "Email address",
        )
    }
}
