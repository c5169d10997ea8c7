/*
 * Turns a message's fields into a compact JSON object string and reads such an object back with
 * type checks on each field. encode writes short keys and leaves out empty optional parts. The
 * readers sentAt, id, conversation, text and name pull single header fields, and clean rebuilds
 * the optional parts into Extras, trimming and capping each value. The private helpers str, num,
 * obj and bool return null for any wrong JSON type, so a bad field becomes absent rather than an
 * error.
 */
package com.qualerex.team.messaging

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * The inner payload, built/parsed with a real JSON builder so
 * escaping and quoting are exact. Every field is typed JSON.
 */
object Inner {

    fun encode(sentAt: Long, id: String, conversationId: String, name: String, c: Content): String =
        buildJsonObject {
            put("v", 1)
            put("s", sentAt)
            put("id", id)
            put("c", conversationId)
            put("t", c.t)
            put("n", name)
            // Null or empty lists are left out entirely, so clean later reads them back as null
            // rather than as an empty list.
            if (!c.a.isNullOrEmpty()) put("a", msgJson.encodeToJsonElement(c.a))
            c.r?.let { put("r", msgJson.encodeToJsonElement(it)) }
            c.l?.let { put("l", msgJson.encodeToJsonElement(it)) }
            if (!c.m.isNullOrEmpty()) put("m", msgJson.encodeToJsonElement(c.m))
            // Only true is written; false and null both omit "fw", matching clean, which maps
            // anything but true to null.
            if (c.fw == true) put("fw", true)
            c.x?.let { put("x", msgJson.encodeToJsonElement(it)) }
        }.toString()

    // ---- parsing (type-validated) --------

    private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * take caps length in characters, so a 50-character string with max 40 keeps its first 40.
     */
    private fun str(e: JsonElement?, max: Int) = str(e)?.take(max)
    /**
     * Quoted numbers, NaN, infinities and negatives all give null, so an "s" of -5 or "123" reads
     * as missing.
     */
    private fun num(e: JsonElement?): Double? =
        (e as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
            ?.takeIf { it.isFinite() && it >= 0 }
    private fun obj(e: JsonElement?) = e as? JsonObject
    private fun bool(e: JsonElement?) = (e as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull

    /**
     * toLong truncates any fraction, so 1.9 becomes 1.
     */
    fun sentAt(i: JsonObject): Long? = num(i["s"])?.toLong()
    fun id(i: JsonObject): String? = str(i["id"])
    fun conversation(i: JsonObject): String? = str(i["c"])
    /**
     * A missing or non-string "t" yields an empty string, while the other readers here return
     * null.
     */
    fun text(i: JsonObject): String = str(i["t"]) ?: ""
    fun name(i: JsonObject): String? = str(i["n"])

    /** All optional/attached fields, type-validated field-by-field; unknown
     *  keys ignored, malformed ones dropped rather than
     *  rejecting the message. */
    fun clean(i: JsonObject): Extras {
        // The cap of 10 applies before invalid entries are dropped, so 10 bad entries followed by
        // good ones give an empty list.
        val atts = (i["a"] as? JsonArray)?.take(10)
            ?.mapNotNull { a ->
                val o = obj(a) ?: return@mapNotNull null
                val blob = str(o["blob"]); val key = str(o["key"]); val sha = str(o["sha256"])
                // Only blob, key and sha256 are required; the other fields fall back to "file",
                // "application/octet-stream" and a size of 0.
                if (blob == null || key == null || sha == null) return@mapNotNull null
                MsgAttachment(
                    blob = blob.take(64), key = key.take(64), sha256 = sha.take(64),
                    name = (str(o["name"]) ?: "file").take(200),
                    mime = (str(o["mime"]) ?: "application/octet-stream").take(100),
                    size = (num(o["size"])?.toLong()) ?: 0,
                    width = num(o["width"])?.toInt(),
                    height = num(o["height"])?.toInt(),
                    duration = num(o["duration"]),
                    voice = if (bool(o["voice"]) == true) true else null,
                    thumb = str(o["thumb"])?.takeIf { it.length < 40000 },
                )
            }
        // A reply is kept only if its id is a string, which is why the !! on the next line cannot
        // fail.
        val reply = obj(i["r"])?.takeIf { str(it["id"]) != null }?.let {
            ReplyTo(id = str(it["id"], 40)!!, n = str(it["n"], 120) ?: "", t = str(it["t"], 200) ?: "")
        }
        val link = obj(i["l"])?.let { l ->
            str(l["url"])?.takeIf { Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(it) }?.let { url ->
                LinkPreview(
                    url = url.take(2000),
                    title = str(l["title"], 300)?.takeIf { it.isNotEmpty() },
                    desc = str(l["desc"], 600)?.takeIf { it.isNotEmpty() },
                    site = str(l["site"], 120)?.takeIf { it.isNotEmpty() },
                    img = str(l["img"])?.takeIf { it.length < 60000 },
                )
            }
        }
        // Non-string entries are removed before the cap of 50 is applied.
        val mentions = (i["m"] as? JsonArray)?.mapNotNull { str(it) }?.take(50)
        val forwarded = if (bool(i["fw"]) == true) true else null
        // A control needs a string "to"; an unknown op, or a missing t, on or e for its op, makes
        // the whole control null.
        val control = obj(i["x"])?.let { x ->
            val to = str(x["to"]) ?: return@let null
            when (str(x["op"])) {
                "delete" -> Control.delete(to)
                "edit" -> str(x["t"])?.let { Control.edit(to, it.take(8000)) }
                "pin" -> bool(x["on"])?.let { Control.pin(to, it) }
                "react" -> str(x["e"])?.let { Control.react(to, it.take(16)) }
                else -> null
            }
        }
        return Extras(atts, reply, link, mentions, forwarded, control)
    }
}
