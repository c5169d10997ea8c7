/*
 * Serializable invoice record where only number is required, and absent fields fall back to their
 * declared defaults.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class CaseInvoice(
  val number: String,
  val date: String? = null,
  val selfBilled: Boolean = false,
  val total: Double = 0.0,
  val file: Boolean? = null,
)
