package com.qualerex.team.messaging

import kotlinx.serialization.Serializable

/**
 * An encrypted file sent with a message: [blob] names the uploaded ciphertext, [key] and [sha256]
 * open and check it (see [AttachmentCrypto]); [thumb] is an optional inline preview.
 */
@Serializable
data class MsgAttachment(
    val blob: String,
    val key: String,
    val sha256: String,
    val name: String,
    val mime: String,
    val size: Long,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val voice: Boolean? = null,
    val thumb: String? = null,
) {
    val isVoice: Boolean get() = voice == true
    val isImage: Boolean get() = mime.startsWith("image/")
    val isVideo: Boolean get() = mime.startsWith("video/")
}
