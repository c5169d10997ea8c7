package com.qualerex.team.messaging

// Adopt history sent from our own other devices: only senders found in the directory
// as a staff device of ours, other than this one, are opened.
internal suspend fun Messenger.syncTransfers(rows: List<TransferRow>): List<Message> {
    val out = mutableListOf<Message>()
    for (r in rows) {
        val recipient = directory[r.senderDeviceId]
        // Skipped rows are still acked below, so they are never retried.
        if (recipient == null || recipient.ownerKind != "staff" ||
            recipient.staffId != party.id || recipient.deviceId == deviceId) continue
        try {
            val inner = openFrom(History.CONVERSATION, r.senderDeviceId, r.payload, recipient) ?: continue
            for (item in History.items(inner)) History.message(item, ownParty)?.let(out::add)
        } catch (_: Exception) {}
    }
    val merged = merge(out)
    // Unlike the inbox ack, this posts even when rows is empty.
    api.post("/transfers/ack", msgJson.encodeToString(Ack.serializer(), Ack(deviceId, rows.map { it.id })))
    return merged
}
