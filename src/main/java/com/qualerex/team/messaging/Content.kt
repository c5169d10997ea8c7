package com.qualerex.team.messaging

/**
 * A message's full content. [t] is the message body.
 */
data class Content(
    val t: String,                       // text
    val a: List<MsgAttachment>? = null,  // attachments
    val r: ReplyTo? = null,              // reply
    val l: LinkPreview? = null,          // link preview
    val m: List<String>? = null,         // mentions
    val fw: Boolean? = null,             // forwarded
    val x: Control? = null,              // control action
)
