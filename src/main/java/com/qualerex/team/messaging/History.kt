package com.qualerex.team.messaging

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** Conversion between messages and shareable history items, and the packing of items
 *  into size-limited parts. */
object History {
    /** Byte budget of one part; items are packed to stay 200 bytes below it. */
    const val PART_BYTES = 60_000
    /** Maximum number of items in one part. */
    const val PART_ITEMS = 180
    const val POST_PARTS = 50
    const val PER_CONVERSATION = 1000
    const val SHARE_EVERY_MS = 5L * 60_000
    /** Conversation id reserved for history parts. */
    const val CONVERSATION = "history"
    const val INDEX = "history-index"
    const val KEEP = 2000

    private val staffParty = Regex("^staff:[A-Za-z0-9-]{1,64}$")

    /** Converts a message into a history item. Without an explicit party, own messages
     *  fall under [ownParty] and other devices' client messages under "client". */
    fun item(m: Message, ownParty: String): HistoryItem {
        // An explicit party always wins. Otherwise other devices' non-client messages get no
        // party.
        val party = m.party ?: if (!m.mine) { if (m.from.kind == "client") "client" else null } else ownParty
        val extras = HistoryExtras(
            m.attachments?.ifEmpty { null },
            m.reply, m.link,
            m.mentions?.ifEmpty { null },
            if (m.forwarded == true) true else null,
            m.control,
        )
        // Extras is null when all of its fields are empty, which keeps the serialized item
        // smaller.
        return HistoryItem(
            m.id, m.conversationId, m.sentAt, m.text, m.from.name ?: "",
            m.from.deviceId, m.from.kind, party,
            if (!extras.isEmpty) extras else null,
        )
    }

    /** Greedily fills parts under the size and item limits; an oversized item first drops
     *  its attachments' and link preview's payloads and is left out if it still doesn't fit. */
    fun parts(items: List<HistoryItem>): List<List<HistoryItem>> {
        // Serialized UTF-8 size of an item, plus one byte.
        fun size(item: HistoryItem): Int =
            msgJson.encodeToString(HistoryItem.serializer(), item).toByteArray().size + 1

        val result = mutableListOf<List<HistoryItem>>()
        var current = mutableListOf<HistoryItem>()
        var bytes = 0
        for (raw in items) {
            var item = raw
            var itemSize = size(item)
            // Payloads are stripped only from items that are over budget. Items that already fit
            // keep their attachment thumb and link image.
            if (itemSize > PART_BYTES - 200 && item.x != null) {
                val x = item.x!!
                item = item.copy(
                    x = x.copy(
                        a = x.a?.map { attachment -> attachment.copy(thumb = null) },
                        l = x.l?.copy(img = null),
                    ),
                )
                itemSize = size(item)
            }
            // A single item that cannot fit even alone is left out.
            if (itemSize > PART_BYTES - 200) continue
            // A part is closed only when it already holds items, so an item that passed the check
            // above always lands somewhere. Example: with a 59,800-byte budget, two 30,000-byte
            // items make 60,000, so each goes into its own part.
            if (current.isNotEmpty() && (bytes + itemSize > PART_BYTES - 200 || current.size >= PART_ITEMS)) {
                result += current; current = mutableListOf(); bytes = 0
            }
            current += item
            bytes += itemSize
        }
        if (current.isNotEmpty()) result += current
        return result
    }

    /** Builds the clear inner of one history part. */
    fun inner(sentAt: Long, id: String, name: String, items: List<HistoryItem>): String =
        buildJsonObject {
            put("v", 1)
            put("s", sentAt)
            put("id", id)
            put("c", CONVERSATION)
            put("t", "")
            put("n", name)
            put("h", buildJsonObject {
                put("v", 1)
                put("items", msgJson.encodeToJsonElement(
                    ListSerializer(HistoryItem.serializer()), items))
            })
        }.toString()

    /** Content of a JSON string, or null. */
    private fun str(e: JsonElement?) = (e as? JsonPrimitive)?.let { if (it.isString) it.content else null }

    /** A finite, non-negative JSON number, or null. */
    private fun num(e: JsonElement?) = (e as? JsonPrimitive)?.let {
        // NaN fails every comparison and infinities exceed Double.MAX_VALUE, so this bound rejects
        // both.
        if (it.isString) null else it.doubleOrNull?.takeIf { n -> kotlin.math.abs(n) <= Double.MAX_VALUE && n >= 0 }
    }

    /** The items carried by a part's clear inner (empty when absent or of another version). */
    fun items(inner: JsonObject): List<JsonObject> {
        val h = inner["h"] as? JsonObject ?: return emptyList()
        // The version check compares against 1.0 because num yields a Double.
        if (num(h["v"]) != 1.0) return emptyList()
        return (h["items"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    }

    /** Decodes one history item object into a [Message], or null when its id,
     *  conversation or time is invalid. */
    fun message(i: JsonObject, ownParty: String): Message? {
        val id = str(i["id"])?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: return null
        // Items claiming the reserved history conversation are rejected, so a part cannot place
        // messages into the history conversation itself.
        val c = str(i["c"])?.takeIf { it.isNotEmpty() && it.length <= 64 && it != CONVERSATION } ?: return null
        // Fractions are truncated. num already excludes negatives, and toLong saturates values
        // beyond Long range.
        val s = num(i["s"])?.toLong() ?: return null
        // A missing or unrecognised kind falls back to "staff".
        val kind = str(i["k"])?.let { if (it == "client" || it == "archive") it else null } ?: "staff"
        // Any other party string becomes null, and then mine is true only for an exact match with
        // ownParty.
        val party = str(i["p"])?.takeIf { it == "client" || staffParty.matches(it) }
        val x = (i["x"] as? JsonObject)?.let { Inner.clean(it) } ?: Extras()
        return Message(
            id = id, conversationId = c, sentAt = s, text = str(i["t"]) ?: "",
            from = From(str(i["d"])?.take(64) ?: "", str(i["n"])?.take(120)?.ifEmpty { null }, kind),
            party = party,
            mine = party == ownParty,
            attachments = x.attachments?.ifEmpty { null },
            reply = x.reply, link = x.link,
            mentions = x.mentions?.ifEmpty { null },
            forwarded = x.forwarded,
            control = x.control,
        )
    }
}
