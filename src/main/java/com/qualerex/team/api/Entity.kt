/*
 * Serializable record of optional entity details; every field has a default, and complete is
 * stored on its own rather than derived from the others.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
public data class Entity(
    val legalName: String? = null,
    val address: String? = null,
    val taxId: String? = null,
    val invoiceEmail: String? = null,
    val complete: Boolean = false
)
