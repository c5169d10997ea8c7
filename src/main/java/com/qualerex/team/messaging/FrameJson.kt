/*
 * Serializable record holding an integer, two strings and a list of PartJson entries.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class FrameJson(
    val v: Int,
    val f: String,
    val c: String,
    val p: List<PartJson>
)
