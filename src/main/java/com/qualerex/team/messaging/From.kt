/*
 * Serializable sender record; name defaults to null, so input without it still decodes.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class From(
    val deviceId: String,
    val name: String? = null,
    val kind: String,
)
