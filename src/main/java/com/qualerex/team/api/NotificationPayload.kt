/*
 * Kotlinx-serializable notification data in which every field is optional and decodes as null when
 * absent.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPayload(
    val name: String? = null,
    val title: String? = null,
    val start: String? = null,
    val contactId: String? = null,
)
