/*
 * Serializable record of four strings: url, room, token and e2eeKey, each required when decoded.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class CallPass(val url: String, val room: String, val token: String, val e2eeKey: String)
