package com.qualerex.team.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A form field with an optional helper line under it, marked when [error]. */
@Composable
fun SageField(label: String, value: String, onChange: (String) -> Unit, error: Boolean = false, helper: String? = null, single: Boolean = true) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, isError = error,
        supportingText = helper?.let { { Text(it) } }, singleLine = single)
