package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Missing lastMessageAt and unread decode as null and 0; other fields are required.
 */
@Serializable
data class ClientConversation(
    val id: String,
    val contactId: String,
    val name: String,
    val firmId: String,
    val lastMessageAt: String? = null,
    val unread: Int = 0
)
