/*
 * Builds the displayed timeline from a message list. Non-control messages become Shown entries
 * keyed by id, then control messages are applied in send order to the entry they target. Reactions
 * are gathered per party first and turned into per-emoji tallies at the end. summary gives the
 * one-line preview.
 */
package com.qualerex.team.messaging

/** Folds history and control messages (edit, delete, react, pin) into the shown timeline. */
object Fold {

    /**
     * Edit and delete compare senders by this key, and reactions are stored under it, so messages
     * without a party are grouped by device.
     */
    private fun partyOf(m: Message): String = m.party ?: "device:${m.from.deviceId}"

    fun summary(s: Shown): String = summary(s.text, s.attachments, s.link, s.deleted)

    fun fold(list: List<Message>): List<Shown> {
        val map = LinkedHashMap<String, Shown>()
        val controls = ArrayList<Message>()

        // sortedBy is stable, so equal timestamps keep input order. A repeated id replaces the
        // entry but keeps its first position.
        for (m in list.sortedBy { it.sentAt }) {
            if (m.control != null) {
                controls.add(m)
                continue
            }
            map[m.id] = Shown(m, m.text, m.attachments, m.reply, m.link)
        }

        // target id → (party → latest emoji and display name).
        val stableReacts = LinkedHashMap<String, LinkedHashMap<String, Pair<String, String>>>()
        for (m in controls) {
            val c = m.control!!
            // Controls aimed at unknown ids are dropped. The target reflects earlier controls, so
            // an edit after a delete is refused.
            val target = map[c.to] ?: continue
            val sameParty = partyOf(m) == partyOf(target.message)
            when (c.op) {
                "edit" ->
                    if (sameParty && !target.deleted && c.t != null)
                        map[target.id] = target.copy(text = c.t, link = null, editedAt = m.sentAt)
                "delete" ->
                    if (sameParty)
                        map[target.id] = target.copy(
                            text = "",
                            attachments = null,
                            reply = null,
                            link = null,
                            deleted = true,
                        )
                "react" -> {
                    val byParty = stableReacts.getOrPut(target.id) { LinkedHashMap() }
                    // A missing or empty emoji clears that party's reaction. Otherwise the latest
                    // emoji replaces any earlier one from the same party.
                    val emoji = c.e ?: ""
                    if (emoji.isNotEmpty()) {
                        val nm = if (m.mine) "You" else m.from.name ?: "Someone"
                        byParty[partyOf(m)] = emoji to nm
                    } else {
                        byParty.remove(partyOf(m))
                    }
                }
                "pin" -> if (c.on != null) map[target.id] = target.copy(pinned = c.on)
            }
        }
        for ((id, byParty) in stableReacts) {
            val tally = LinkedHashMap<String, Reaction>()
            for ((party, ev) in byParty) {
                val (emoji, nm) = ev
                val cur = tally[emoji] ?: Reaction(emoji, emptyList(), emptyList())
                tally[emoji] = cur.copy(who = cur.who + party, names = cur.names + nm)
            }
            // Every key in stableReacts was taken from an entry found in map.
            map[id] = map[id]!!.copy(
                reactions = tally.values.sortedByDescending { it.who.size },
            )
        }

        return map.values.toList()
    }

    /** One-line preview of a message. */
    fun summary(
        text: String,
        attachments: List<MsgAttachment>?,
        link: LinkPreview?,
        deleted: Boolean = false,
    ): String = when {
        deleted -> "Message deleted"
        // Runs of whitespace become single spaces, then the text is cut to 140 characters.
        text.isNotBlank() -> text.trim().replace(Regex("\\s+"), " ").take(140)
        attachments != null && attachments.isNotEmpty() -> {
            val first = attachments[0]
            when {
                first.isVoice -> "Voice message"
                // For example, three images give "3 photos".
                first.isImage -> if (attachments.size > 1) "${attachments.size} photos" else "Photo"
                first.isVideo -> "Video"
                else -> first.name +
                    if (attachments.size > 1) " and ${attachments.size - 1} more" else ""
            }
        }
        link != null -> link.title ?: link.url
        else -> ""
    }
}
