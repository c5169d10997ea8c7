/*
 * Supplies the fixed labels and button texts for the referrals dialogs as top-level composable
 * lambdas, each created once when the file's properties initialise. Button contents take a
 * RowScope receiver to match button slots, while field labels and titles take none.
 */
package com.qualerex.team.ui.team

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val removeCaseButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Remove case") }

internal val notProceedingTextLambda: @Composable () -> Unit =
    { Text("Not proceeding") }

internal val reasonTextLambda: @Composable () -> Unit =
    { Text("Reason") }

internal val saveButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Save") }

/**
 * Each Cancel value here renders identical text but is a separate instance, so editing one leaves
 * the others unchanged.
 */
internal val cancelSaveButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val addCaseTextLambda: @Composable () -> Unit =
    { Text("Add a case") }

internal val expectedInitialFeeTextLambda: @Composable () -> Unit =
    { Text("Expected initial fee") }

internal val addButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Add") }

internal val cancelAddButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

/**
 * The label only states the expected date format; nothing here parses or checks what is typed.
 */
internal val policyIssuedTextLambda: @Composable () -> Unit =
    { Text("Policy issued (YYYY-MM-DD)") }

internal val confirmButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Confirm") }

internal val cancelConfirmButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val shareOfInitialCommissionTextLambda: @Composable () -> Unit =
    { Text("Share of initial commission (%)") }

/**
 * The promise that the note is not sent lives in the label text only; these values do not decide
 * where input goes.
 */
internal val noteForRecordTextLambda: @Composable () -> Unit =
    { Text("A note for the record (not sent to them)") }

internal val declineButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Decline") }

internal val cancelDeclineButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }
