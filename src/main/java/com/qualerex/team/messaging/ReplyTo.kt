/*
 * Serializable value of three string fields, each required when decoding because none has a
 * default.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class ReplyTo(val id: String, val n: String, val t: String)
