/*
 * Holds fixed Compose slot contents for the messaging screens as top-level values, so each icon or
 * text lambda is created once and passed in rather than rebuilt inline. Values with a RowScope
 * receiver fit button content slots; plain ones fit label, title or icon slots.
 */
package com.qualerex.team.ui.team

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.qualerex.team.ui.theme.os

/**
 * This slot shows only an icon, so the content description is the text that accessibility services
 * read out.
 */
internal val newChatIconLambda: @Composable () -> Unit =
    { androidx.compose.material3.Icon(Icons.Filled.Add, contentDescription = "New chat") }

internal val newTeamChatTextLambda: @Composable () -> Unit =
    { Text("New team chat") }

internal val nameOptionalTextLambda: @Composable () -> Unit =
    { Text("Name (optional)") }

internal val startButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Start") }

internal val cancelButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

/**
 * The auto-mirrored arrow flips direction in right-to-left layouts.
 */
internal val backIconLambda: @Composable () -> Unit =
    { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

/**
 * The 16dp end padding keeps the lock off the row's trailing edge, and the tint comes from os.ink3
 * instead of the default content color.
 */
internal val encryptionIconLambda: @Composable RowScope.() -> Unit =
    { androidx.compose.material3.Icon(Icons.Outlined.Lock, contentDescription = "End to end encrypted", modifier = Modifier.padding(end = 16.dp), tint = os.ink3) }

internal val cancelDialogButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val messageTextLambda: @Composable () -> Unit =
    { Text("Message") }

internal val replyTextLambda: @Composable () -> Unit =
    { Text("Reply") }
