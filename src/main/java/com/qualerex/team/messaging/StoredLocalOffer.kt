package com.qualerex.team.messaging

import com.qualerex.team.crypto.pq.FSLocalOffer
import kotlinx.serialization.Serializable

/** Persisted form of an FSLocalOffer; [retiredAt] is set once a newer offer replaced it. */
@Serializable
data class StoredLocalOffer(
    val offer: OfferJson,
    val xPrivate: String,
    val kemSeed: String? = null,
    val retiredAt: Long? = null,
) {
    fun toLocal() = FSLocalOffer(offer.toOffer(), xPrivate.unb64(), kemSeed?.unb64())

    companion object {
        fun of(o: FSLocalOffer) = StoredLocalOffer(OfferJson.of(o.offer), o.xPrivate.b64(), o.kemSeed?.b64())
    }
}
