package com.qualerex.team.ui.partner

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.qualerex.team.AppModel
import com.qualerex.team.api.MyCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Downloads the case PDF at the given path and shares it; any failure is shown as the case problem.
private fun caseDialogOpen(scope: CoroutineScope, ctx: Context, model: AppModel, caseProblem: MutableState<String>, path: String, name: String): Job =
    scope.launch { try { shareFile(ctx, model.api.bytes(path), name, "application/pdf", true) } catch (e: Exception) { caseProblem.value = model.problem(e) } }

/** 케이스의 제품(product)을 표시한다. */
@Composable
private fun MyCase.caseProductText() {
    // The product string is shown exactly as stored, with no formatting, trimming or placeholder,
    // so an empty product renders as blank text.
    Text(this.product)
}
