package com.qualerex.team.messaging

/** Optional extras of a message (attachments, reply, link, …). */
data class Extras(
    val attachments: List<MsgAttachment>? = null,
    val reply: ReplyTo? = null,
    val link: LinkPreview? = null,
    val mentions: List<String>? = null,
    val forwarded: Boolean? = null,
    val control: Control? = null,
)
