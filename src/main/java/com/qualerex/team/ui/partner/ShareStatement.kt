/*
 * Downloads the partner statement for the chosen year in the given format and passes the bytes to
 * shareFile, or shows a problem message on failure.
 */
package com.qualerex.team.ui.partner

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.qualerex.team.AppModel

suspend fun shareStatement(
    context: Context,
    model: AppModel,
    format: String,
    mime: String,
    year: MutableIntState,
    problem: MutableState<String?>,
) {
    try {
        // For example, year 2023 and format "pdf" request period=2023 and give the file name
        // northwind-statement-2023.pdf.
        val bytes = model.api.bytes(
            "/api/partner/statements",
            mapOf("period" to year.intValue.toString(), "format" to format),
        )
        // The file name ends with the format string.
        context.shareFile(
            bytes,
            "northwind-statement-${year.intValue}.$format",
            mime,
        )
    } catch (e: Exception) {
        problem.value = model.problem(e)
    }
}
