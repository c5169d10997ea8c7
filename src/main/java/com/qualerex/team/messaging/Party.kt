/*
 * Immutable value pairing a kind string with an id; equality compares both fields.
 */
package com.qualerex.team.messaging

data class Party(val kind: String, val id: String)
