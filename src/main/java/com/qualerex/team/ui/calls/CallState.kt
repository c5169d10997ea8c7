/*
 * Process-wide flag for whether a call is live; @Volatile makes writes visible across threads.
 */
package com.qualerex.team.ui.calls

object CallState { @Volatile var active = false }
