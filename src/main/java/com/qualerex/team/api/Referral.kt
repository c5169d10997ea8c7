/*
 * Holds one referral record for kotlinx serialization: required id, client, stage and office
 * strings, plus optional partner, staff and adviser references whose missing keys decode to null,
 * false or 0.0. Two computed flags read the kind and review strings and are not serialized, since
 * they have no backing field.
 */
package com.qualerex.team.api

import kotlinx.serialization.Serializable

/** A referral row. */
@Serializable
data class Referral(
    val id: String,
    val kind: String,
    val contactId: String,
    val client: String,
    val stage: String,
    val office: String,
    val channelName: String? = null,
    val partner: PartnerRef? = null,
    val from: StaffRef? = null,
    val to: StaffRef? = null,
    val adviser: AdviserRef? = null,
    val agreedSplit: Double = 0.0,
    val consent: Boolean? = null,
    val note: String? = null,
    val createdAt: String,
    val ownClient: Boolean = false,
    val partnerStage: String? = null,
    val partnerStageName: String? = null,
    val stageAt: String? = null,
    val closeReason: String? = null,
    val review: String? = null,
    val partnerKind: String? = null,
    val partnerReady: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so "Partner" or a blank kind gives false; it is recomputed on
     * every read.
     */
    val isPartner: Boolean get() = kind == "partner"

    /** True when the review flag marks an existing client or an existing contact. */
    val waitingReview: Boolean get() = review == "existing_client" || review == "existing_contact"
}
