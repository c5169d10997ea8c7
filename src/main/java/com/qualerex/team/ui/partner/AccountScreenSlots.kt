/*
 * Supplies fixed-text Compose lambdas for the account screen's buttons, dialog titles and field
 * labels. Each one is stored once in this object, so every access returns the same instance rather
 * than a new lambda. Values with a RowScope receiver fit Material 3 button content slots, while
 * those without a receiver fit slots such as text field labels or dialog titles. The wording is
 * literal English text, so any change to it is made here.
 */
package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the Compose lambda instances shared by the account screen.
 */
internal object AccountScreenSlots {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Add",
        )
    }

    /**
     * Renders a single left-pointing angle quotation mark rather than a word; rightAngleLabel
     * below is its mirrored counterpart.
     */
    internal val leftAngleLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2039",
        )
    }

    internal val rightAngleLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u203a",
        )
    }

    internal val acceptTermsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "I accept these terms",
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    /**
     * Shows the same text as closeLabel but is a separate lambda instance, so the two are not
     * reference-equal.
     */
    internal val closeLabelSecond: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val viewInvoiceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "View invoice",
        )
    }

    internal val introducerTermsTitle: @Composable () -> Unit = {
        Text(
            text = "Introducer terms",
        )
    }

    internal val previewInvoiceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Preview the invoice we prepared",
        )
    }

    internal val invoiceNumberLabel: @Composable () -> Unit = {
        Text(
            text = "Invoice number",
        )
    }

    /**
     * The YYYY-MM-DD format is only a hint shown to the user; nothing in this object parses or
     * checks the entered date.
     */
    internal val invoiceDateLabel: @Composable () -> Unit = {
        Text(
            text = "Invoice date (YYYY-MM-DD)",
        )
    }

    internal val addressLabel: @Composable () -> Unit = {
        Text(
            text = "Address for invoices",
        )
    }

    internal val taxIdLabel: @Composable () -> Unit = {
        Text(
            text = "Tax ID (NIF, VAT number)",
        )
    }

    internal val addTeamMemberTitle: @Composable () -> Unit = {
        Text(
            text = "Add a team member",
        )
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text(
            text = "Name",
        )
    }

    internal val emailLabel: @Composable () -> Unit = {
        Text(
            text = "Email address",
        )
    }
}
