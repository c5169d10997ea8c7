package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Screen
import com.qualerex.team.ui.rememberLoaded
import com.qualerex.team.ui.theme.os
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun Tick(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange); Text(label, color = os.ink)
    }

/**
 * Locale.US keeps month names and AM/PM in English on any device; the device's default time zone
 * still applies.
 */
private val WebinarDate = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)

@Composable
private fun LinksScreen(model: AppModel) {
    val context = LocalContext.current
    val l = rememberLoaded(model) { model.api.partnerLinks() }
    val wb = rememberLoaded(model) { model.api.partnerWebinars() }
    // Non-null while a QR dialog is open; content is always empty in this screen, and dismissing
    // resets it to null.
    var copied by remember { mutableStateOf<Triple<String, String, String>?>(null) } // url, title, content
    // Refresh reloads both lists, but the loading indicator follows only the links request.
    Screen("Links", loading = l.loading, onReload = { l.reload(); wb.reload() }) {
        l.data?.let { d ->
            SectionHeader("Partner Links")
            d.affiliateLinks.forEach { CopyRow(it.title, it.url) { ca -> copied = Triple(it.url, it.title, "") } }
            // Unlike the other rows, this stores the value CopyRow passes back as the URL, not the
            // link's own url field.
            CopyRow(d.primaryLink.title, d.primaryLink.url) { copied = Triple(it, d.primaryLink.title, "") }
            SectionHeader("Other Links")
            d.organicLinks.forEach { CopyRow(it.title, it.url) { ca -> copied = Triple(it.url, it.title, "") } }
            d.otherLinks.forEach { CopyRow(it.title, it.url) { ca -> copied = Triple(it.url, it.title, "") } }
        }
        wb.data?.let { w ->
            SectionHeader("Webinars")
            w.forEach { webinar ->
                TextButton(onClick = { context.share(webinar.url, webinar.title) }) {
                    Column(
                        Modifier.padding(vertical = 4.dp)
                    ) {
                        Text(webinar.title, color = os.brand, fontWeight = FontWeight.SemiBold)
                        Text(
                            WebinarDate.format(Date(webinar.time)),
                            color = os.sub,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
    // Drawn after Screen, so the dialog sits outside the scrolling content.
    copied?.let { (u, t, c) ->
        QRDialog(model, u, t, c) { copied = null }
    }
}
