/*
 * Emoji with two string lists; equality compares all three fields, including list order.
 */
package com.qualerex.team.messaging

data class Reaction(val emoji: String, val who: List<String>, val names: List<String>)
