/*
 * Shared Compose building blocks for the app's pages, plus small helpers for text and system
 * actions. Screen gives each page a status-bar-safe frame with an optional title bar, pull to
 * refresh and a scrolling column, and the row, card, button and pill composables fill that column.
 * rememberLoaded keeps one Loaded holder per set of keys and runs its load in a LaunchedEffect,
 * writing loading, value and problem into it. The formatting functions turn ISO dates, amounts and
 * percentages into display text, and share and copy hand text to the system share sheet and
 * clipboard.
 */
package com.qualerex.team.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.ui.theme.os
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.CancellationException

// ---- screens -----------------------------------------------------------------

/** A page with a title bar (back arrow when [onBack] is set), pull to refresh when [onReload] is set, and a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Screen(
    title: String = "",
    onBack: (() -> Unit)? = null,
    loading: Boolean = false,
    onReload: (() -> Unit)? = null,
    padding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer padding is applied first and then marked as consumed, so the status-bar padding
    // that follows adds only what that padding does not already cover. For example, a 24dp top
    // padding under a 24dp status bar adds nothing more.
    Column(
        Modifier.fillMaxSize().background(os.bg).padding(padding).consumeWindowInsets(padding)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // With an empty title and no onBack there is no title bar, and the content starts directly
        // under the status bar.
        if (title.isNotEmpty() || onBack != null) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) IconButton(onClick = onBack, content = ComponentSlots.backIcon)
                Text(
                    title, style = MaterialTheme.typography.titleLarge, color = os.ink, maxLines = 1,
                    modifier = Modifier.weight(1f).padding(horizontal = if (onBack != null) 4.dp else 12.dp),
                )
            }
        }
        // The scrolling column is built once as a lambda so that the same body is used with and
        // without pull to refresh.
        val body: @Composable () -> Unit = {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                content()
            }
        }
        // The loading flag only drives the refresh indicator, so it has no visible effect when
        // onReload is null.
        if (onReload != null) PullToRefreshBox(isRefreshing = loading, onRefresh = onReload, modifier = Modifier.fillMaxSize()) { body() }
        else body()
    }
}

/** A tappable row: optional icon, title over subtitle, trailing slot and a chevron when it opens something. */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    leading: ImageVector? = null,
    chevron: Boolean = true,
    enabled: Boolean = true,
    faded: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = ComponentSlots.emptyTrailing,
    onClick: (() -> Unit)? = null,
) {
    // The row is clickable only when it is enabled and has an onClick. A faded row is dimmed like
    // a disabled one but still responds to taps.
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .alpha(if (faded || !enabled) 0.5f else 1f)
            .heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        leading?.let { Icon(it, contentDescription = null, tint = os.acc, modifier = Modifier.size(22.dp)) }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = os.ink)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = os.ink2) }
        }
        trailing()
        // The chevron also needs an onClick, so a row with no action never shows one, even when
        // chevron is true.
        if (chevron && onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = os.ink3)
        }
    }
}

@Composable
fun Problem(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
fun Primary(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)) { Text(label) }
}

@Composable
fun Secondary(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = os.acc),
    ) { Text(label) }
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = os.acc)
    }
}

@Composable
fun SectionHeader(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = os.ink2, modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 6.dp))
}

/** A card that stacks rows; put [Divide] between them. */
@Composable
fun RowGroup(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the surface colour follows the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(os.surf), content = content)
}

@Composable
fun Divide() {
    // The 16dp start inset matches ListRow's horizontal padding, so the line starts where the row
    // text starts.
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = os.sep)
}

@Composable
fun KeyValue(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(key, style = MaterialTheme.typography.bodyMedium, color = os.ink2)
        // The value takes all the remaining width and is aligned to the end, so the key keeps its
        // natural width and the value sits flush right.
        Text(value, style = MaterialTheme.typography.bodyMedium, color = os.ink, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

@Composable
fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = os.ink3, modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 12.dp))
}

@Composable
fun OsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(os.surf).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

@Composable
fun EmptyLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = os.ink3, modifier = Modifier.padding(horizontal = 4.dp, vertical = 16.dp))
}

/** A small rounded label: accent when [complete], grey when [muted], dark on light when [inverted]. */
@Composable
fun StagePill(label: String, complete: Boolean = false, muted: Boolean = false, inverted: Boolean = false) {
    // The first true flag wins. For example, complete=true together with muted=true gives the
    // accent colours.
    val (back, ink) = when {
        complete -> os.acc to os.accInk
        muted -> os.surf2 to os.ink3
        inverted -> os.ink to os.bg
        else -> os.tint to os.tintInk
    }
    Text(
        label, style = MaterialTheme.typography.labelSmall, color = ink, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(back).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

// ---- state -------------------------------------------------------------------

/**
 * Runs [load] when [keys] change and on [Loaded.reload]. A failure puts `model.problem(e)` into
 * `problem` and keeps the last value; a success clears the problem.
 */
@Composable
fun <T> rememberLoaded(model: AppModel, vararg keys: Any?, load: suspend () -> T): Loaded<T> {
    // Changing any key creates a fresh Loaded, which also discards the previous value and problem.
    val loaded = remember(*keys) { Loaded<T>() }
    // The effect restarts when loaded is replaced or its tick changes, and the restart cancels a
    // load that is still running.
    LaunchedEffect(loaded, loaded.tick) {
        loaded.loading = true
        try {
            loaded.value = load()
            loaded.problem = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // value is left untouched here, so the last successful result stays on screen beside
            // the message.
            loaded.problem = model.problem(e)
        }
        loaded.loading = false
    }
    return loaded
}

/** Inner pages kept as a stack: the last one shows, back removes it. */
@Composable
fun <T> rememberStack(): SnapshotStateList<T> = remember { mutableStateListOf() }

// ---- text --------------------------------------------------------------------

private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)
/**
 * Locale.UK keeps month names in English whatever the device language is.
 */
private val timeFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.UK)

/** An ISO instant as a local date, with the time when [time]; [dateOnly] reads only its calendar date. Text that doesn't parse is shown as it is. */
fun instant(iso: String, time: Boolean = false, dateOnly: Boolean = false): String = runCatching {
    // Only the leading yyyy-MM-dd part is parsed, without zone conversion, so the calendar date
    // cannot shift with the device time zone. Any parse failure returns the input unchanged.
    if (dateOnly) LocalDate.parse(iso.take(10)).format(dateFormat)
    else Instant.parse(iso).atZone(ZoneId.systemDefault()).format(if (time) timeFormat else dateFormat)
}.getOrDefault(iso)

/** A `yyyy-MM-dd` date as text; null stays null. */
fun day(iso: String?): String? = iso?.let { instant(it, dateOnly = true) }

/** Today's local date as `yyyy-MM-dd`. */
fun today(): String = LocalDate.now().toString()

/**
 * The name is trimmed and cut at its first space, so " Ann Lee " gives "Ann". Null gives an empty
 * string.
 */
fun firstName(name: String?): String = name?.trim()?.substringBefore(' ').orEmpty()

/**
 * Both functions would compile to a static firstName(String) on the JVM, so this one needs a
 * different JVM name.
 */
@JvmName("firstNameOf")
fun String.firstName(): String = firstName(this)

/** An amount in its currency, written the way the office's country writes it. */
fun money(amount: Double, currency: String, office: String? = null): String {
    // A null or unlisted office falls back to the UK format.
    val locale = when (office) {
        "assets" -> Locale.forLanguageTag("pt-PT")
        "wealth" -> Locale.forLanguageTag("es-ES")
        "global" -> Locale.US
        else -> Locale.UK
    }
    val format = NumberFormat.getCurrencyInstance(locale)
    // Currency.getInstance throws on an unknown code. That failure is swallowed, and the locale's
    // own currency is used instead.
    runCatching { format.currency = Currency.getInstance(currency) }
    return format.format(amount)
}

/** A percentage such as 30.0 or 12.5 as "30%" or "12.5%". */
fun percent(x: Double): String = (if (x % 1.0 == 0.0) x.toLong().toString() else x.toBigDecimal().stripTrailingZeros().toPlainString()) + "%"

/**
 * Same JVM name clash as firstName. Through percent, 30.0 gives "30%" because it has no fraction,
 * while 12.50 gives "12.5%" once its trailing zeros are stripped.
 */
@JvmName("percentOf")
fun Double.percent(): String = percent(this)

// ---- system ------------------------------------------------------------------

/** Opens the share sheet with the text (if any) and the link. */
fun share(context: Context, url: String, text: String? = null) {
    // Without text the shared body is just the url. With text, the text comes first and the url
    // follows on a new line.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, listOfNotNull(text, url).joinToString("\n"))
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity. The
    // null chooser title leaves the system default.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Puts the text on the clipboard. */
fun copy(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is null, so only the text itself is stored.
    clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
}
