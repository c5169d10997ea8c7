/*
 * Bundles a Recipient, a to byte array and a RatchetSession.
 */
package com.qualerex.team.messaging

import com.qualerex.team.crypto.pq.RatchetSession

class SendPart(val r: Recipient, val to: ByteArray, val session: RatchetSession)
