/*
 * Raised by AttachmentCrypto on a hash mismatch, malformed input or failed decryption.
 */
package com.qualerex.team.messaging

class AttachmentTampered(message: String) : Exception(message)
