/*
 * Serializable setup data: a secret string and a URI string.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class TotpSetup(val secret: String, val uri: String)
