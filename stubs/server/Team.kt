/*
 * API stand-in (see ApiServer.kt): the team side: bookings, meetings and their passes, contacts,
 * notifications, team chats, referrals, reviews, cases and partner sign-ups.
 */
package stubs.server

import com.qualerex.team.api.CallPass
import com.qualerex.team.api.Cases
import com.qualerex.team.api.ChatMember
import com.qualerex.team.api.Created
import com.qualerex.team.api.Meeting
import com.qualerex.team.api.MeetingLimits
import com.qualerex.team.api.MeetingList
import com.qualerex.team.api.MeetingOne
import com.qualerex.team.api.MeetingPass
import com.qualerex.team.api.MeetingPeople
import com.qualerex.team.api.MeetingPerson
import com.qualerex.team.api.Names
import com.qualerex.team.api.NotificationPayload
import com.qualerex.team.api.PartnerEvent
import com.qualerex.team.api.PartnerRow
import com.qualerex.team.api.TeamCase
import com.qualerex.team.api.TeamChat
import com.qualerex.team.api.TeamPerson
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private val staffRoles = setOf("admin", "adviser", "compliance")
private val random = SecureRandom()

private fun Call.staffOnly() { if (me.role !in staffRoles) throw HttpError(403, "for the firm's staff only") }
private fun Call.adminOnly() { if (me.role != "admin") throw HttpError(403, "for admins only") }
private fun Call.ids(key: String) = (body[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
private fun Staff.sees(contactOwner: String?) = role != "adviser" || contactOwner == name

/** The meeting as [user] sees it now: its status from the clock, `mine` for its host. */
private fun Meeting.seenBy(user: Staff): Meeting {
    val now = Instant.now()
    val status = when {
        endedAt != null || now.isAfter(Instant.parse(endsAt)) -> "ended"
        !now.isBefore(Instant.parse(startsAt)) -> "open"
        else -> "upcoming"
    }
    return copy(status = status, mine = createdBy == user.id)
}

/** A room on the call stand-in: the same room gets the same end-to-end key for everyone in it. */
private fun State.pass(server: ApiServer, room: String, user: Staff): Triple<String, String, String> {
    val key = roomKeys.getOrPut(room) { Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) }) }
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString("$room:${user.id}:${id("t")}".toByteArray())
    return Triple(server.url.replace("http://", "ws://") + "/rtc", token, key)
}

/** Partner stage that a contact stage implies for the introducer. */
private fun partnerStageFor(stage: String, current: String?): String? = when (stage) {
    "new_enquiry" -> "referral_received"
    "discovery_booked" -> "meeting_booked"
    "discovery_held", "fact_find", "recommendation" -> "advice_complete"
    "implemented" -> "application_sent"
    "client", "review_due" -> if (current in setOf("policy_issued", "ready_to_invoice", "paid")) current else "policy_issued"
    else -> "not_proceeding"
}

/** Moves a referral, its contact and what its partner sees; the partner's timeline gets the change. */
fun State.moveReferral(id: String, stage: String, reason: String?) {
    val i = referrals.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw HttpError(404, "no such referral")
    val r = referrals[i]
    val pstage = r.partnerStage?.let { partnerStageFor(stage, it) }
    referrals[i] = r.copy(stage = stage, partnerStage = pstage, partnerStageName = pstage?.let { Names.partnerStage(it) },
        stageAt = Instant.now().toString(), closeReason = if (stage == "not_proceeding") reason else null)
    if (stage in Names.getStages().map { it.first }) contacts.replaceAll { if (it.id == r.contactId) it.copy(stage = stage) else it }
    if (pstage != null && pstage != r.partnerStage) partnerEvent(r.id, pstage, reason)
}

fun State.partnerEvent(referralId: String, stage: String, detail: String? = null) {
    val event = PartnerEvent(Instant.now().toString(), stage, Names.partnerStage(stage), detail)
    timeline.getOrPut(referralId) { mutableListOf() } += event
}

private fun State.case(id: String) = cases.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw HttpError(404, "no such case")
private fun money(x: Double) = "%.2f".format(java.util.Locale.ROOT, x)

fun ApiServer.team() {
    route("GET", "/api/bookings") {
        staffOnly()
        if (query["scope"] != "upcoming") throw HttpError(400, "scope must be upcoming")
        val cutoff = Instant.now().minusSeconds(30 * 60)
        ok(state.bookings.filter { Instant.parse(it.endsAt).isAfter(cutoff) && (me.role == "admin" || it.adviser == me.name) }.sortedBy { it.startsAt })
    }
    route("POST", "/api/bookings/{id}/pass") {
        staffOnly()
        val b = state.bookings.firstOrNull { it.id == path["id"] } ?: throw HttpError(404, "no such booking")
        if (me.role != "admin" && b.adviser != me.name) throw HttpError(403, "This call is not yours.")
        if (b.kind != "video" || b.status != "confirmed") throw HttpError(409, "Only a confirmed video call can be joined.")
        val (url, token, key) = state.pass(this@team, "booking-${b.id}", me)
        ok(CallPass(url, "booking-${b.id}", token, key))
    }

    route("GET", "/api/meetings") {
        staffOnly()
        ok(MeetingList(state.meetings.filter { m -> m.createdBy == me.id || m.members.any { it.id == me.id } }.map { it.seenBy(me) }.sortedBy { it.startsAt }))
    }
    route("GET", "/api/meetings/people") {
        staffOnly()
        ok(MeetingPeople(state.staff.filter { it.role in staffRoles && it.id != me.id }.map { TeamPerson(it.id, it.name, null, it.role, it.firmId) }))
    }
    route("POST", "/api/meetings") {
        staffOnly()
        val title = need("title").trim()
        val invited = ids("invited")
        val minutes = int("minutes") ?: throw HttpError(400, "minutes is required")
        if (title.length > MeetingLimits.TITLE) throw HttpError(400, "The title is too long.")
        if (invited.size > MeetingLimits.INVITED) throw HttpError(400, "Invite at most ${MeetingLimits.INVITED} people.")
        if (minutes !in MeetingLimits.MIN_MINUTES..MeetingLimits.MAX_MINUTES) throw HttpError(400, "A meeting lasts 15 minutes to 8 hours.")
        val people = invited.distinct().map { id -> state.staff(id)?.takeIf { it.role in staffRoles && it.id != me.id } ?: throw HttpError(400, "unknown person $id") }
        val start = str("startsAt")?.let { runCatching { Instant.parse(it) }.getOrNull() ?: throw HttpError(400, "startsAt is not a time") } ?: Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        if (start.isBefore(Instant.now().minusSeconds(60))) throw HttpError(400, "That time has passed.")
        val m = Meeting(state.id("mt"), title, me.id, start.toString(), start.plusSeconds(minutes * 60L).toString(), null, Instant.now().toString(),
            MeetingPerson(me.id, me.name, null, me.role), people.map { MeetingPerson(it.id, it.name, null, it.role) }, status = "upcoming")
        state.meetings += m
        people.forEach { state.notify(it.id, "meeting.invited", NotificationPayload(title = title, start = m.startsAt)) }
        ok(MeetingOne(m.seenBy(me)))
    }
    route("POST", "/api/meetings/{id}/pass") {
        staffOnly()
        val m = state.meetings.firstOrNull { it.id == path["id"] } ?: throw HttpError(404, "This meeting does not exist.")
        if (m.createdBy != me.id && m.members.none { it.id == me.id }) throw HttpError(403, "You are not invited to this meeting.")
        val seen = m.seenBy(me)
        if (seen.isEnded) throw HttpError(409, "This meeting has ended.")
        val (url, token, key) = state.pass(this@team, "meeting-${m.id}", me)
        ok(MeetingPass(url, "meeting-${m.id}", token, key, seen))
    }
    route("POST", "/api/meetings/{id}/end") {
        val i = state.meetings.indexOfFirst { it.id == path["id"] }.takeIf { it >= 0 } ?: throw HttpError(404, "This meeting does not exist.")
        if (state.meetings[i].createdBy != me.id) throw HttpError(403, "Only the host can end this meeting.")
        state.meetings[i] = state.meetings[i].copy(endedAt = state.meetings[i].endedAt ?: Instant.now().toString())
    }

    route("GET", "/api/contacts") { staffOnly(); ok(state.contacts.filter { me.sees(it.owner) }) }
    route("GET", "/api/contacts/{id}") {
        staffOnly()
        ok(state.contacts.firstOrNull { it.id == path["id"] && me.sees(it.owner) } ?: throw HttpError(404, "no such client"))
    }
    route("PUT", "/api/contacts/{id}/stage") {
        staffOnly()
        val c = state.contacts.firstOrNull { it.id == path["id"] && me.sees(it.owner) } ?: throw HttpError(404, "no such client")
        val stage = need("stage")
        if (Names.getStages().none { it.first == stage }) throw HttpError(400, "unknown stage $stage")
        state.contacts.replaceAll { if (it.id == c.id) it.copy(stage = stage) else it }
        state.referrals.filter { it.contactId == c.id && it.stage != "not_proceeding" }.forEach { state.moveReferral(it.id, stage, null) }
    }

    route("GET", "/api/notifications") { ok(state.notifications[me.id].orEmpty()) }
    route("POST", "/api/notifications/read-all") {
        val now = Instant.now().toString()
        state.notifications[me.id]?.replaceAll { if (it.readAt == null) it.copy(readAt = now) else it }
    }

    route("POST", "/api/messages/team") {
        staffOnly()
        val members = ids("members").distinct().filter { it != me.id }.map { id -> state.staff(id)?.takeIf { it.role in staffRoles } ?: throw HttpError(400, "unknown person $id") }
        if (members.isEmpty()) throw HttpError(400, "Add at least one person.")
        val chat = TeamChat(state.id("ch"), str("title")?.trim()?.ifEmpty { null }, me.firmId, createdAt = Instant.now().toString(),
            members = (listOf(me) + members).map { ChatMember(it.id, it.id == me.id, it.name) })
        state.chats += chat
        ok(Created(chat.id))
    }

    route("GET", "/api/referrals") {
        staffOnly()
        ok(state.referrals.filter { r -> me.role != "adviser" || listOf(r.from?.id, r.to?.id, r.adviser?.id).contains(me.id) }.sortedByDescending { it.createdAt })
    }
    route("POST", "/api/referrals/{id}/stage") {
        staffOnly()
        val stage = need("stage")
        if (stage != "not_proceeding" && Names.getStages().none { it.first == stage }) throw HttpError(400, "unknown stage $stage")
        state.moveReferral(path["id"]!!, stage, str("reason"))
    }
    route("POST", "/api/referrals/{id}/review") {
        staffOnly()
        val r = state.referrals.firstOrNull { it.id == path["id"] } ?: throw HttpError(404, "no such referral")
        if (!r.waitingReview) throw HttpError(409, "This referral is not waiting for a review.")
        state.referrals.replaceAll { if (it.id == r.id) it.copy(review = null) else it }
        // Declined: the person was already the firm's, so the introducer's referral does not go ahead.
        if (bool("approve") != true) state.moveReferral(r.id, "not_proceeding", "Already known to the firm")
    }
    route("GET", "/api/partners/pending") { adminOnly(); ok(state.partnerRows.filter { it.status == "pending" }) }
    route("POST", "/api/partners/{id}/approve") {
        adminOnly()
        val row = state.partnerRows.firstOrNull { it.id == path["id"] && it.status == "pending" } ?: throw HttpError(404, "no such sign-up")
        val split = num("split")?.takeIf { it in 0.0..100.0 } ?: throw HttpError(400, "split must be 0 to 100")
        val offices = ids("offices").also { o -> if (o.isEmpty() || o.any { it !in Names.getOffices() }) throw HttpError(400, "choose its offices") }
        state.partnerRows.replaceAll { if (it.id == row.id) it.copy(status = "active", offices = offices, defaultSplit = money(split).removeSuffix(".00")) else it }
        state.partners += PartnerCo(row.id, row.code, row.company, row.kind ?: "professional", offices, split, null, null)
        if (row.email != null && state.byEmail(row.email!!) == null) {
            state.staff += Staff(state.id("pt"), row.name ?: row.company, row.email!!, "partner", null, row.id, twoStepRequired = true)
        }
    }
    route("POST", "/api/partners/{id}/decline") {
        adminOnly()
        val row = state.partnerRows.firstOrNull { it.id == path["id"] } ?: throw HttpError(404, "no such sign-up")
        if (row.status != "pending") throw HttpError(409, "This sign-up is no longer pending.")
        state.partnerRows.replaceAll { if (it.id == row.id) it.copy(status = "declined") else it }
        state.declineNotes[row.id] = str("note").orEmpty()
    }

    route("GET", "/api/referrals/{id}/cases") {
        staffOnly()
        if (state.referrals.none { it.id == path["id"] }) throw HttpError(404, "no such referral")
        ok(Cases(state.products, state.providers, state.cases.filter { it.referralId == path["id"] }))
    }
    route("POST", "/api/referrals/{id}/cases") {
        staffOnly()
        val r = state.referrals.firstOrNull { it.id == path["id"] } ?: throw HttpError(404, "no such referral")
        val fee = num("expectedFee")
        val currency = need("currency").uppercase()
        state.cases += TeamCase(state.id("cs"), r.id, need("product"), str("provider"), currency, fee?.let(::money), null, money(r.agreedSplit),
            money((fee ?: 0.0) * r.agreedSplit / 100), "expected", "Expected")
    }
    route("POST", "/api/cases/{id}/confirm") {
        staffOnly()
        val i = state.case(path["id"]!!)
        val fee = num("actualFee")?.takeIf { it > 0 } ?: throw HttpError(400, "Enter the fee received.")
        val issued = need("policyIssuedOn").also { d -> runCatching { java.time.LocalDate.parse(d) }.getOrNull() ?: throw HttpError(400, "Use the form YYYY-MM-DD.") }
        val c = state.cases[i]
        state.cases[i] = c.copy(actualFee = money(fee), shareAmount = money(fee * c.sharePct.toDouble() / 100), status = "confirmed", statusName = "Confirmed", policyIssuedOn = issued)
        val r = state.referrals.first { it.id == c.referralId }
        if (r.partnerStage != null && r.partnerStage in setOf("referral_received", "meeting_booked", "advice_complete", "application_sent")) {
            state.referrals.replaceAll { if (it.id == r.id) it.copy(partnerStage = "policy_issued", partnerStageName = Names.partnerStage("policy_issued")) else it }
            state.partnerEvent(r.id, "policy_issued", c.product)
        }
    }
    route("DELETE", "/api/cases/{id}") {
        staffOnly()
        val i = state.case(path["id"]!!)
        if (state.cases[i].status in setOf("invoiced", "paid")) throw HttpError(409, "An invoiced or paid case cannot be removed.")
        state.money.remove(state.cases.removeAt(i).id)
    }
    route("POST", "/api/cases/{id}/disclosed") {
        staffOnly()
        val i = state.case(path["id"]!!)
        state.cases[i] = state.cases[i].copy(disclosedOn = need("date"))
    }
}
