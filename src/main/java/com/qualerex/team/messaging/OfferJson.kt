/*
 * Carries an FSOffer as serializable text: of encodes its byte fields, toOffer decodes them back.
 */
package com.qualerex.team.messaging

import com.qualerex.team.crypto.pq.FSOffer
import kotlinx.serialization.Serializable

/** Base64 JSON form of an FSOffer. */
@Serializable
data class OfferJson(
    val d: String,
    val i: String,
    val x: String,
    val k: String? = null,
    val t: Long,
) {
    /**
     * A null k maps to a null kem, and created passes through unchanged.
     */
    fun toOffer() = FSOffer(
        device  = d.unb64(), id = i.unb64(), x = x.unb64(),
        kem     = k?.unb64(), created = t
    )
    companion object {
        fun of(o: FSOffer) = OfferJson(
            d  = o.device.b64(), i = o.id.b64(), x = o.x.b64(),
            k  = o.kem?.b64(), t = o.created
        )
    }
}
