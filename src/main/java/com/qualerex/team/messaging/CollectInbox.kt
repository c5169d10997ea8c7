/*
 * Opens each inbox row, remembering and returning messages that open, then acknowledges the
 * collected row ids in one post.
 */
package com.qualerex.team.messaging

suspend fun Messenger.collectInbox(rows: List<InboxRow>): List<Message> {
    val out = mutableListOf<Message>()
    val acked = mutableListOf<Long>()
    for (r in rows) {
        // A row that opens to null or throws is skipped, not returned.
        try { open(r)?.let { remember(it); out.add(it) } } catch (_: Exception) {}
        acked.add(r.id) // acked whether or not the row could be opened
    }
    if (acked.isNotEmpty()) api.post("/inbox/ack", msgJson.encodeToString(Ack.serializer(), Ack(deviceId, acked)))
    return out
}
