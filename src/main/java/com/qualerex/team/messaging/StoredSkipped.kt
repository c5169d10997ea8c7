package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/** Persisted form of RatchetSession.Skipped, with byte fields as b64 strings. */
@Serializable
data class StoredSkipped(val dh: String, val n: Long, val mk: String, val at: Long)
