/*
 * Serializable chat member; isAdmin defaults to false and photo to null when absent.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatMember(
    val staffId: String,
    val isAdmin: Boolean = false,
    val name: String,
    val photo: String? = null,
)
