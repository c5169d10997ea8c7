/*
 * Pairs a Message with its display text, attachments, reply, link, reactions, and edit, delete and
 * pin state; id, mine and sentAt read through to the message.
 */
package com.qualerex.team.messaging

data class Shown(
    val message: Message,
    val text: String,
    val attachments: List<MsgAttachment>?,
    val reply: ReplyTo?,
    val link: LinkPreview?,
    val reactions: List<Reaction> = emptyList(),
    val editedAt: Long? = null,
    val deleted: Boolean = false,
    val pinned: Boolean = false,
) {
    val id get() = message.id
    val mine get() = message.mine
    val sentAt get() = message.sentAt
}
