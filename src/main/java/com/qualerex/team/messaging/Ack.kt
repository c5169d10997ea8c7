package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/** Ids acknowledged by [device]. */
@Serializable
data class Ack(val device: String, val ids: List<Long>)
