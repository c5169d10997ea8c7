package com.qualerex.team.ui.partner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.ui.instant
import com.qualerex.team.ui.theme.getOs
import kotlinx.coroutines.launch

/**
 * The note line is left out entirely when note is null, so a tile can show two lines or three.
 */
@Composable
private fun Tile(label: String, value: String, note: String?, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(22.dp)).background(MaterialTheme.colorScheme.surfaceContainer).padding(14.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        Text(label, color = getOs().ink2, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = getOs().ink, style = MaterialTheme.typography.headlineSmall)
        if (note != null) Text(note, color = getOs().ink3, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * شروط شريك المحتوى. خطأ القبول يُعرض داخل صندوق الحوار بدل أن يُسقط التطبيق.
 */
@Composable
private fun TermsDialog(model: AppModel, me: PartnerMe, close: () -> Unit) {
    // This scope is cancelled when the dialog leaves composition, which also ends any acceptance
    // still running.
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = close,
        title = { Text("شروط شريك المحتوى") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Version ${me.terms.current}",
                    color = getOs().ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Numbering starts at 1, so the first point shows as "1.".
                me.termsPoints.forEachIndexed { index, point ->
                    Text("${index + 1}. $point")
                }
                val accepted = me.terms.acceptedAt
                // An old acceptance is not shown once the terms are outdated, so it cannot look
                // like it covers the current version.
                if (accepted != null && !me.termsOutdated) {
                    val who = if (me.terms.byFirm) "Your firm accepted" else "You accepted"
                    Text("$who these on ${instant(accepted)}.", color = getOs().ink2)
                }
                error.value?.let { Text(it, color = getOs().ink2) }
            }
        },
        confirmButton = {
            // زر القبول يظهر إن لم تُقبَل الشروط بعد، أو إن استلزم الإصدار الجديد قبولًا
            val canab = me.terms.acceptedAt == null || me.termsOutdated
            if (canab) {
                TextButton(
                    onClick = {
                        scope.launch {
                            try {
                                // Accepts the version on display, not whatever version was
                                // accepted before.
                                model.acceptTerms(me.terms.current)
                                error.value = null
                                close() // الشروط مقبولة الآن فيُغلق صندوق القبول
                            } catch (exc: Exception) {
                                // The dialog stays open on failure and shows the message; a null
                                // message falls back to the fixed text.
                                error.value = exc.message ?: "تعذّر القبول"
                            }
                        }
                    },
                ) {
                    // An earlier acceptance that is now outdated gets the "new version" label
                    // instead.
                    val firstTime = me.terms.acceptedAt == null
                    Text(if (firstTime) "أقبل الشروط" else "أقبل الإصدار الجديد")
                }
            }
        },
        dismissButton = {
            if (me.terms.acceptedAt != null && !me.termsOutdated) {
                // Only when current terms are accepted; otherwise only onDismissRequest can close
                // the dialog.
                TextButton(onClick = close) { Text("إغلاق") }
            }
        },
    )
}
