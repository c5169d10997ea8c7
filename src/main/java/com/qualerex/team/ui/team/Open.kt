/*
 * Pairs a path and title with a conversation id that may be null.
 */
package com.qualerex.team.ui.team

internal data class Open(val path: String, val conversationId: String?, val title: String)
