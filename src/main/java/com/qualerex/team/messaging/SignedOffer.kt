/*
 * Bundles an OfferJson with a sig string; both fields are required when decoding.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class SignedOffer(
  val offer: OfferJson,
  val sig: String
)
