/*
 * Reads the chosen file, checks its size, and uploads it with the trimmed invoice number and date
 * for the case.
 */
package com.qualerex.team.ui.partner

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.qualerex.team.AppModel
import com.qualerex.team.api.MyCase

suspend fun uploadCaseInvoice(
    context: Context,
    uri: Uri,
    model: AppModel,
    myCase: MyCase,
    number: MutableState<String>,
    date: MutableState<String>,
) {
    // Throws if the stream cannot be opened; this function catches nothing, so the caller must
    // handle errors.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("unreadable")
    // The limit is 10,485,760 bytes.
    require(bytes.size <= 10 * 1024 * 1024) { "too large" }

    model.api.uploadInvoice(
        myCase.id,
        number.value.trim(),
        date.value.trim(),
        bytes,
    )
}
