package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** Connection details for joining a meeting room. */
@Serializable
data class MeetingPass(
    val url: String,
    val room: String,
    val token: String,
    val e2eeKey: String,
    val meeting: Meeting? = null,
)
