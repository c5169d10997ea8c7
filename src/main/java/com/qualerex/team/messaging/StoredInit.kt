package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks k still succeeds, because its null default fills in.
 */
@Serializable
data class StoredInit(
  val i: String,

  val e: String,

  // Optional; left out of the serialized form when null
  val k: String? = null
)
