/*
 * Serializable notification record; missing payload decodes to a default NotificationPayload() and
 * missing readAt to null.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

@Serializable
data class Notification(
    val id: String,
    val type: String,
    val payload: NotificationPayload = NotificationPayload(),
    val readAt: String? = null,
    val createdAt: String,
)
