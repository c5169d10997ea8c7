/*
 * Describes a contact as a kotlinx-serializable record: id, firmId, name, email, stage and
 * createdAt are required, while the other fields may be absent.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * When decoding, any optional field missing from the input takes its default, which is null, or
 * false for appActive.
 */
@Serializable
data class Contact(
    val id: String,
    val firmId: String,
    val name: String,
    val email: String,
    val phone: String? = null,
    val country: String? = null,
    val stage: String,
    val source: String? = null,
    val owner: String? = null,
    val appActive: Boolean = false,
    val createdAt: String,
)
