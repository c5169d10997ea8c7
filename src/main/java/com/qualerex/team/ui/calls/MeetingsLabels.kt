/*
 * Supplies fixed English labels for meeting list and meeting setup UI as composable lambdas that
 * each emit fixed Text. The lambdas with a RowScope receiver fit button content slots, and the
 * others fit slots that take a plain composable.
 */
package com.qualerex.team.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description, so accessibility reads only the Text beside it. The end
 * padding spaces the icon from that Text.
 */
internal val newMeetingButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
    Text("New meeting")
}

internal val joinButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Join")
}

internal val titleLabel: @Composable () -> Unit = {
    Text("Title")
}

internal val weeklyCatchUpText: @Composable () -> Unit = {
    Text("Weekly catch-up")
}

internal val startNowButtonLabel: @Composable () -> Unit = {
    Text("Start now")
}

internal val laterButtonLabel: @Composable () -> Unit = {
    Text("Later")
}

internal val findColleagueText: @Composable () -> Unit = {
    Text("Find a colleague")
}

internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val cancelDialogLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * This has the same text as okButtonLabel but is a separate value, so either one can change
 * without the other.
 */
internal val okConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val cancelSheetLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
