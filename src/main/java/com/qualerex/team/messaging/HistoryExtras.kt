package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * Optional rich-content extras of a history entry. Short property names keep
 * the serialized form small; every field is optional and left out when null.
 */
@Serializable
data class HistoryExtras(
    // attachments
    val a: List<MsgAttachment>? = null,
    // message being replied to
    val r: ReplyTo? = null,
    // link preview
    val l: LinkPreview? = null,
    // mentions
    val m: List<String>? = null,
    // forwarded flag
    val fw: Boolean? = null,
    // control payload
    val x: Control? = null
) {
    /**
     * True only when every field is null; an empty list or a false forwarded flag still makes the
     * extras non-empty.
     */
    val isEmpty: Boolean
        get() = a == null && r == null && l == null &&
            m == null && fw == null && x == null
}
