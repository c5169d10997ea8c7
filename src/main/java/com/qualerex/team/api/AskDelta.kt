package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** One frame of the answer stream: a piece of text, or the error that ends it. */
@Serializable
data class AskDelta(val text: String? = null, val error: String? = null)
