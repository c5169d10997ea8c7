/*
 * Holds one chat message as a serializable value: a required core plus optional nullable extras
 * such as attachments, reply, link and mentions.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without the fields that default to null, but id, conversationId, sentAt,
 * text, from and mine must be present.
 */
@Serializable
data class Message(
  val id: String,
  val conversationId: String,
  val sentAt: Long,
  val text: String,
  val from: From,
  val party: String? = null,
  val mine: Boolean,
  val attachments: List<MsgAttachment>? = null,
  val reply: ReplyTo? = null,
  val link: LinkPreview? = null,
  val mentions: List<String>? = null,
  val forwarded: Boolean? = null,
  val control: Control? = null,
)
