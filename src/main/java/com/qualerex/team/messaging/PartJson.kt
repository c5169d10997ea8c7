/*
 * Three-string data class that kotlinx.serialization can encode and decode via @Serializable.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class PartJson(val t: String, val h: String, val w: String)
