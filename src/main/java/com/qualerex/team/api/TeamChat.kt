package com.qualerex.team.api

import kotlinx.serialization.Serializable

/**
 * Only id and createdAt must be present when decoding; with no title and no members, name is an
 * empty string.
 */
@Serializable
data class TeamChat(
    val id: String,
    val title: String? = null,
    val firmId: String? = null,
    val allFirms: Boolean = false,
    val slug: String? = null,
    val lastMessageAt: String? = null,
    val createdAt: String,
    val members: List<ChatMember> = emptyList(),
    val member: Boolean = true,
    val unread: Int = 0,
) {
    /** Display name: the title, or the members' names joined with commas. */
    val name: String get() = title ?: members.joinToString(", ") { it.name }
    /** Time of the last message, falling back to creation. */
    val lastActivity: String get() = lastMessageAt ?: createdAt
}
