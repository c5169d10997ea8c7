/*
 * Groups the recipient entries of one conversation into one serializable value.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

@Serializable
data class Recipients(
    val conversationId: String,
    val recipients: List<Recipient>,
)
