/*
 * The API stand-in's memory (see ApiServer.kt): everything its endpoints read and change, and the
 * seed a fresh server starts from. Times are relative to the start, so the seeded video call is
 * always inside its join window. Tests may read and change it directly (server.state).
 */
package stubs.server

import com.qualerex.team.api.AdviserRef
import com.qualerex.team.api.Booking
import com.qualerex.team.api.CaseInvoice
import com.qualerex.team.api.CasePaid
import com.qualerex.team.api.ChatMember
import com.qualerex.team.api.ClientConversation
import com.qualerex.team.api.Contact
import com.qualerex.team.api.Meeting
import com.qualerex.team.api.MeetingPerson
import com.qualerex.team.api.Notification
import com.qualerex.team.api.NotificationPayload
import com.qualerex.team.api.PartnerEvent
import com.qualerex.team.api.PartnerRef
import com.qualerex.team.api.PartnerRow
import com.qualerex.team.api.PartnerWebinar
import com.qualerex.team.api.Referral
import com.qualerex.team.api.StaffRef
import com.qualerex.team.api.TeamChat
import com.qualerex.team.api.TeamCase
import com.qualerex.team.api.TeamMember
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/** A user who signs in: staff (admin, adviser, compliance) or a partner company's user. */
class Staff(
    val id: String,
    var name: String,
    val email: String,
    val role: String,
    val firmId: String?,
    /** The partner company of a `partner` user. */
    val partnerId: String? = null,
    var twoStepRequired: Boolean = false,
    var totp: Boolean = false,
    var passkey: Boolean = false,
    var totpSecret: String? = null,
    val isMember: Boolean = false,
)

/** An "emailed" sign-in code, as the outbox keeps it. */
class Mail(val to: String, val code: String, val expires: Instant)

/** A partner company's own settings (the rest of what it sees is worked out from referrals and cases). */
class PartnerCo(
    val id: String,
    val code: String,
    val company: String,
    val kind: String,
    var offices: List<String>,
    var defaultSplit: Double,
    var termsAccepted: String?,
    var termsAcceptedAt: String?,
    var weeklySummary: Boolean = true,
    val typeName: String = "Accountants",
    var clicksThisMonth: Int = 0,
    var address: String? = null,
    var taxId: String? = null,
    var bankDetails: String? = null,
    var selfBillingAgreedAt: String? = null,
    val team: MutableList<TeamMember> = mutableListOf(),
)

/** The partner's side of a case: invoice, payment and reversal. */
class CaseMoney(var invoice: CaseInvoice? = null, var pdf: ByteArray? = null, var paid: CasePaid? = null)

class State(val now: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)) {
    val termsVersion = "2026-01"
    /** Paths starting with this answer 503, as a server down for maintenance does (sign-in aside). */
    var outage: String? = null
    val staff = mutableListOf<Staff>()
    val tokens = mutableMapOf<String, String>()
    /** Tokens whose sign-in has passed the partners' second step. */
    val verified = mutableSetOf<String>()
    val outbox = mutableListOf<Mail>()
    val bookings = mutableListOf<Booking>()
    val meetings = mutableListOf<Meeting>()
    /** Call and meeting transcripts by "bookings/{id}" or "meetings/{id}" (Transcripts.kt). */
    val transcripts = mutableMapOf<String, Transcript>()
    val contacts = mutableListOf<Contact>()
    /** Each user's notifications: staffId to its list, newest first. */
    val notifications = mutableMapOf<String, MutableList<Notification>>()
    /** Team chats; their members are the relay's recipients for them. */
    val chats = mutableListOf<TeamChat>()
    val conversations = mutableListOf<ClientConversation>()
    val referrals = mutableListOf<Referral>()
    /** Each referral's partner-stage history, oldest first. */
    val timeline = mutableMapOf<String, MutableList<PartnerEvent>>()
    /** Each call room's end-to-end key, the same for everyone in it. */
    val roomKeys = mutableMapOf<String, String>()
    val cases = mutableListOf<TeamCase>()
    val money = mutableMapOf<String, CaseMoney>()
    /** Partner companies as the firm sees them (sign-ups while `pending`). */
    val partnerRows = mutableListOf<PartnerRow>()
    /** The note for the record of each declined sign-up, by its id. */
    val declineNotes = mutableMapOf<String, String>()
    val partners = mutableListOf<PartnerCo>()
    val webinars = mutableListOf<PartnerWebinar>()
    val products = listOf("Pension transfer", "Investment bond", "Life cover", "ISA")
    val providers = listOf("Aviva", "Zurich", "Royal London", "Quilter")

    fun id(prefix: String) = prefix + "_" + UUID.randomUUID().toString().take(8)
    fun at(minutes: Long): String = now.plus(minutes, ChronoUnit.MINUTES).toString()
    fun day(days: Long): String = now.plus(days, ChronoUnit.DAYS).toString().take(10)
    fun staff(id: String) = staff.firstOrNull { it.id == id }
    fun byEmail(email: String) = staff.firstOrNull { it.email.equals(email, ignoreCase = true) }
    fun userFor(token: String?): Staff? = token?.let { tokens[it] }?.let { staff(it) }
    fun partnerOf(user: Staff): PartnerCo = partners.firstOrNull { it.id == user.partnerId } ?: throw HttpError(403, "not a partner")
    fun notify(staffId: String, type: String, payload: NotificationPayload) {
        notifications.getOrPut(staffId) { mutableListOf() }.add(0, Notification(id("n"), type, payload, null, Instant.now().toString()))
    }

    /** Lets go of the lock for up to [millis] or until another call changes something. */
    fun await(millis: Long) = (this as Object).wait(millis.coerceAtLeast(1))
    fun changed() = (this as Object).notifyAll()

    init { seed() }

    private fun seed() {
        staff += Staff("st-admin", "Maria Santos", "maria@briarfield.example", "admin", "assets")
        staff += Staff("st-adviser", "Tom Reed", "tom@briarfield.example", "adviser", "wealth")
        staff += Staff("st-compliance", "Jo Park", "jo@briarfield.example", "compliance", "global")
        staff += Staff("st-adviser2", "Ana Costa", "ana@briarfield.example", "adviser", "assets")
        // Partners: one still to set up its second step, one with an authenticator, one that uses a passkey on the web.
        staff += Staff("pt_new", "Pat Lane", "pat@northwind.example", "partner", null, "pc_northwind", twoStepRequired = true)
        staff += Staff("pt_ok", "Sam Fox", "sam@northwind.example", "partner", null, "pc_northwind", twoStepRequired = true, totp = true, totpSecret = "JBSWY3DPEHPK3PXP")
        staff += Staff("pt_passkey", "Lee Hart", "lee@northwind.example", "partner", null, "pc_northwind", twoStepRequired = true, passkey = true)

        partners += PartnerCo("pc_northwind", "NW7Q2", "Northwind Advisers", "professional", listOf("assets", "wealth"), 25.0, termsVersion, at(-60 * 24 * 30),
            address = "1 Harbour Street, Lisbon", taxId = "PT509999999", bankDetails = "PT50 0002 0123 1234 5678 9015 4", selfBillingAgreedAt = at(-60 * 24 * 30))
        partners[0].team += TeamMember("tm_1", "NW7Q2-KB", "Kim Bell", "kim@northwind.example", active = true, signedUp = true, referrals = 1)
        partners[0].team += TeamMember("tm_2", "NW7Q2-RD", "Rui Dias", "rui@northwind.example", active = true, signedUp = false, referrals = 0)
        partnerRows += PartnerRow("pc_northwind", "NW7Q2", "Northwind Advisers", "Accountants", "professional", "active", listOf("assets", "wealth"), "assets", "25",
            name = "Sam Fox", email = "sam@northwind.example", termsVersion = termsVersion, createdAt = at(-60 * 24 * 90))
        partnerRows += PartnerRow("pc_harbour", "HB3K9", "Harbour Legal", "Solicitors", "professional", "pending", emptyList(), "global",
            phone = "+1 555 0100", website = "harbour.example", applicationNote = "We advise families moving abroad.", name = "Eve Stone", email = "eve@harbour.example", createdAt = at(-60 * 24 * 2))

        val stages = listOf("new_enquiry", "discovery_booked", "discovery_held", "fact_find", "recommendation", "client", "review_due", "closed_lost")
        val people = listOf(
            Triple("Harriet Cole", "Portugal", "assets"), Triple("Joanne Wu", "Spain", "wealth"), Triple("Peter Hall", "United States", "global"),
            Triple("Olivia Grant", "Portugal", "assets"), Triple("Daniel Moss", "Spain", "wealth"), Triple("Grace Kim", "Portugal", "assets"),
            Triple("Martin Shaw", "United States", "global"), Triple("Lucy Ford", "Spain", "wealth"),
        )
        people.forEachIndexed { i, (name, country, office) ->
            val owner = if (office == "wealth") "Tom Reed" else "Ana Costa"
            contacts += Contact("ct_${i + 1}", office, name, name.lowercase().replace(' ', '.') + "@mail.example", "+351 900 000 0${i + 10}", country,
                stages[i], if (i % 3 == 0) "Partner referral" else "Website", owner, appActive = i % 2 == 0, createdAt = at(-60L * 24 * (40 - i)))
        }

        fun booking(n: Int, contact: Contact, kind: String, startIn: Long, status: String, adviser: String) = Booking("bk_$n", "BF-10$n", contact.firmId, kind,
            at(startIn), at(startIn + 30), status, null, contact.id, contact.name, contact.email, contact.phone, contact.country, adviser)
        bookings += booking(1, contacts[0], "video", 5, "confirmed", "Ana Costa")       // inside its join window now
        bookings += booking(2, contacts[1], "phone", 90, "confirmed", "Tom Reed")
        bookings += booking(3, contacts[2], "video", 60 * 24, "confirmed", "Ana Costa") // tomorrow: not joinable yet
        bookings += booking(4, contacts[3], "video", 60 * 26, "pending", "Tom Reed")

        fun person(s: Staff) = MeetingPerson(s.id, s.name, null, s.role)
        meetings += Meeting("mt_1", "Weekly advisers", "st-admin", at(-10), at(50), null, at(-60 * 24), person(staff[0]),
            listOf(person(staff[1]), person(staff[3])), status = "open")
        meetings += Meeting("mt_2", "Compliance review", "st-compliance", at(60 * 3), at(60 * 4), null, at(-60 * 24), person(staff[2]),
            listOf(person(staff[0])), status = "upcoming")

        for (s in staff.filter { it.role != "partner" }) {
            notify(s.id, "booking.new_request", NotificationPayload(name = contacts[3].name, start = bookings[3].startsAt, contactId = contacts[3].id))
            notify(s.id, "meeting.invited", NotificationPayload(title = meetings[1].title, start = meetings[1].startsAt))
        }
        notify("st-admin", "welcome", NotificationPayload())
        notifications["st-admin"]!!.last().let { notifications["st-admin"]!![notifications["st-admin"]!!.lastIndex] = it.copy(readAt = at(-60)) }

        val staffMembers = staff.filter { it.role != "partner" }.map { ChatMember(it.id, it.role == "admin", it.name) }
        chats += TeamChat("ch_all", "Everyone", null, allFirms = true, slug = "everyone", createdAt = at(-60 * 24 * 60), members = staffMembers)
        contacts.filter { it.appActive }.forEach { c ->
            conversations += ClientConversation("cv_${c.id}", c.id, c.name, c.firmId)
        }

        val nw = PartnerRef("pc_northwind", "Northwind Advisers", "NW7Q2")
        val ana = AdviserRef("st-adviser2", "Ana Costa")
        fun referral(n: Int, contact: Contact, pstage: String, daysAgo: Long, review: String? = null) = Referral(
            "rf_$n", "partner", contact.id, contact.name, contact.stage, contact.firmId, "Northwind website", nw, null,
            StaffRef("st-adviser2", "Ana Costa", "assets"), ana, 25.0, true, null, at(-60 * 24 * daysAgo), false, pstage,
            null, at(-60 * 24 * (daysAgo / 2)), null, review, "professional", true)
        referrals += referral(1, contacts[0], "meeting_booked", 20)
        referrals += referral(2, contacts[3], "application_sent", 30)
        referrals += referral(3, contacts[5], "ready_to_invoice", 60)
        referrals += referral(4, contacts[1], "referral_received", 2, review = "existing_client")
        referrals += Referral("rf_5", "staff", contacts[6].id, contacts[6].name, contacts[6].stage, "global", null, null,
            StaffRef("st-adviser", "Tom Reed", "wealth"), StaffRef("st-compliance", "Jo Park", "global"), null, createdAt = at(-60 * 24 * 5))
        val flow = listOf("referral_received", "meeting_booked", "advice_complete", "application_sent", "policy_issued", "ready_to_invoice")
        referrals.filter { it.partnerStage != null }.forEach { r ->
            val upTo = flow.indexOf(r.partnerStage)
            timeline[r.id] = flow.take(upTo + 1).mapIndexed { i, s -> PartnerEvent(at(-60L * 24 * (upTo - i) * 3), s, s.replace('_', ' ').replaceFirstChar { it.uppercase() }) }.toMutableList()
        }

        cases += TeamCase("cs_1", "rf_3", "Pension transfer", "Aviva", "EUR", "4000", "4200", "25", "1050", "ready_to_invoice", "Ready to invoice", day(-20), day(-5))
        cases += TeamCase("cs_2", "rf_2", "Investment bond", "Zurich", "EUR", "2000", null, "25", "500", "expected", "Expected")
        cases += TeamCase("cs_3", "rf_3", "Life cover", "Royal London", "EUR", "800", "800", "25", "200", "paid", "Paid", day(-90), day(-70), day(-60))
        money["cs_3"] = CaseMoney(CaseInvoice("NW-2026-001", day(-65), selfBilled = true, total = 200.0, file = true), null, CasePaid(day(-60), 200.0))
        money["cs_3"]!!.pdf = selfBillPdf(partners[0], casesOf(partners[0]).first { it.id == "cs_3" }, "NW-2026-001")

        webinars += PartnerWebinar("wb_1", "Moving your pension abroad", at(60 * 24 * 7), "Ana Costa", "Acme Holdings", "https://webinars.briarfield.example/wb_1")
        webinars += PartnerWebinar("wb_2", "Tax when you live in Spain", at(60 * 24 * 14), "Tom Reed", "Acme Private")
    }
}
