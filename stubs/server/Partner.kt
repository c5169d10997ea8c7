/*
 * API stand-in (see ApiServer.kt): the partner side: me, dashboard, referrals, links, webinars,
 * cases with invoices and self-billing, statements (CSV, PDF via PDFBox), QR codes (ZXing),
 * payment, team, terms and introductions.
 */
package stubs.server

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.qualerex.team.api.Activity
import com.qualerex.team.api.CaseInvoice
import com.qualerex.team.api.Contact
import com.qualerex.team.api.Entity
import com.qualerex.team.api.LinkAdviser
import com.qualerex.team.api.LinkGuide
import com.qualerex.team.api.LinkOffice
import com.qualerex.team.api.MyCase
import com.qualerex.team.api.Names
import com.qualerex.team.api.NotificationPayload
import com.qualerex.team.api.PartnerCases
import com.qualerex.team.api.PartnerDashboard
import com.qualerex.team.api.PartnerLinks
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.api.PartnerOffice
import com.qualerex.team.api.PartnerReferral
import com.qualerex.team.api.PartnerReferralDetail
import com.qualerex.team.api.PartnerRef
import com.qualerex.team.api.PartnerTerms
import com.qualerex.team.api.Payment
import com.qualerex.team.api.Referral
import com.qualerex.team.api.TeamMember
import com.qualerex.team.api.Totals
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

private val termsPoints = listOf(
    "You introduce people who agreed to be contacted; we give the advice.",
    "Your share of the initial commission is paid once the provider pays us.",
    "Either side may end the arrangement with 30 days' notice.",
)
private val reached = listOf("meeting_booked", "advice_complete", "application_sent", "policy_issued", "ready_to_invoice", "paid")

/** A one-page PDF of [lines] under [title]. */
fun pdf(title: String, lines: List<String>): ByteArray = PDDocument().use { doc ->
    val page = PDPage().also { doc.addPage(it) }
    PDPageContentStream(doc, page).use { s ->
        s.beginText(); s.setLeading(16f); s.newLineAtOffset(50f, 740f)
        s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 14f); s.showText(title); s.newLine(); s.newLine()
        s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 10f)
        lines.forEach { s.showText(it); s.newLine() }
        s.endText()
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

private fun qrPng(text: String): ByteArray {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xffffff)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** The named parts of a multipart/form-data body. */
private fun Call.parts(): Map<String, ByteArray> {
    val boundary = ("--" + (exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        ?.ifEmpty { null } ?: throw HttpError(400, "expected a multipart body"))).toByteArray()
    fun find(what: ByteArray, from: Int) = (from..bytes.size - what.size).firstOrNull { i -> what.indices.all { bytes[i + it] == what[it] } } ?: -1
    val out = mutableMapOf<String, ByteArray>()
    var at = find(boundary, 0)
    while (at >= 0) {
        val next = find(boundary, at + boundary.size).takeIf { it >= 0 } ?: break
        val part = bytes.copyOfRange(at + boundary.size + 2, next - 2)
        val head = part.decodeToString().substringBefore("\r\n\r\n")
        Regex("name=\"([^\"]*)\"").find(head)?.let { out[it.groupValues[1]] = part.copyOfRange(head.encodeToByteArray().size + 4, part.size) }
        at = next
    }
    return out
}

private fun Call.co() = state.partnerOf(me)
private fun Call.coAdmin() = co().also { if (me.isMember) throw HttpError(403, "Only your firm's admin can change this.") }
private fun State.refsOf(co: PartnerCo) = referrals.filter { it.partner?.id == co.id }.sortedByDescending { it.createdAt }
private fun Call.myRef(id: String?) = state.refsOf(co()).firstOrNull { it.id == id } ?: throw HttpError(404, "no such referral")
private fun bookingUrl(co: PartnerCo, office: String, adviser: String? = null) =
    "https://book.briarfield.example/$office?ref=${co.code}" + (adviser?.let { "&adviser=$it" } ?: "")

/** The partner's view of each case of its referrals. */
internal fun State.casesOf(co: PartnerCo): List<MyCase> = refsOf(co).flatMap { r -> cases.filter { it.referralId == r.id }.map { r to it } }.map { (r, c) ->
    val m = money[c.id]
    MyCase(c.id, r.client, r.office, Names.office(r.office), c.product, c.provider, c.status, c.statusName, c.currency, c.sharePct.toDouble(),
        c.shareAmount.toDouble(), c.policyIssuedOn, c.commissionReceivedOn, m?.invoice, m?.paid)
}

private fun Call.readyCase(): Pair<MyCase, CaseMoney> {
    val case = state.casesOf(co()).firstOrNull { it.id == path["id"] } ?: throw HttpError(404, "no such case")
    return case to state.money.getOrPut(case.id) { CaseMoney() }
}

private fun State.invoiced(caseId: String, invoice: CaseInvoice, pdf: ByteArray) {
    money.getOrPut(caseId) { CaseMoney() }.apply { this.invoice = invoice; this.pdf = pdf }
    cases.replaceAll { if (it.id == caseId) it.copy(status = "invoiced", statusName = "Invoiced") else it }
}

internal fun selfBillPdf(co: PartnerCo, c: MyCase, number: String) = pdf("Self-billed invoice $number", listOf(
    "From: ${co.company}, ${co.address ?: ""}, tax id ${co.taxId ?: ""}",
    "To: ${Names.office(c.office)}, ${Names.country(c.office)}",
    "Issued by the firm on your behalf under the self-billing agreement of ${co.selfBillingAgreedAt?.take(10) ?: "-"}",
    "Client: ${c.client}", "Product: ${c.product} (${c.provider ?: "-"})",
    "Your share: ${c.sharePct}% = ${c.currency} ${"%.2f".format(java.util.Locale.ROOT, c.share)}",
))

fun ApiServer.partner() {
    route("GET", "/api/partner/me") {
        val co = co()
        val row = state.partnerRows.firstOrNull { it.id == co.id }
        ok(PartnerMe(co.code, co.company, co.typeName, co.kind, me.isMember, !me.isMember, co.weeklySummary,
            co.offices.map { PartnerOffice(it, Names.office(it), Names.country(it)) }, co.defaultSplit, termsPoints,
            PartnerTerms(state.termsVersion, co.termsAccepted, co.termsAcceptedAt), row?.status == "active"))
    }
    route("GET", "/api/partner/dashboard") {
        val refs = state.refsOf(co())
        val month = Instant.now().toString().take(7)
        fun from(stage: String) = refs.count { r -> r.partnerStage in reached.drop(reached.indexOf(stage)) }
        val activity = refs.flatMap { r -> state.timeline[r.id].orEmpty().map { Activity(r.id, r.client, it.at, it.stage, it.stageName, it.detail) } }
        ok(PartnerDashboard(refs.size, refs.count { it.createdAt.startsWith(month) }, from("meeting_booked"), from("application_sent"), from("policy_issued"),
            activity.sortedByDescending { it.at }.take(20)))
    }
    route("GET", "/api/partner/referrals") {
        ok(state.refsOf(co()).map { r ->
            PartnerReferral(r.id, r.client, r.partnerStage ?: "referral_received", Names.partnerStage(r.partnerStage), r.office, Names.office(r.office),
                r.channelName, r.adviser?.name, r.createdAt, r.closeReason)
        })
    }
    route("GET", "/api/partner/referrals/{id}") {
        val r = myRef(path["id"])
        val events = state.timeline[r.id].orEmpty()
        ok(PartnerReferralDetail(r.id, r.client, r.partnerStage ?: "referral_received", Names.partnerStage(r.partnerStage), Names.office(r.office),
            r.channelName, r.adviser?.name, r.closeReason, null, events.associate { it.stage to it.at }, events))
    }
    route("GET", "/api/partner/links") {
        val co = co()
        val advisers = state.staff.filter { it.role == "adviser" && it.firmId in co.offices }
        ok(PartnerLinks(co.code,
            co.offices.map { o -> LinkGuide("People in ${Names.country(o)}", o, Names.office(o), advisers.firstOrNull { it.firmId == o }?.name ?: "", bookingUrl(co, o), advisers.firstOrNull { it.firmId == o }?.id) },
            co.offices.map { o -> LinkOffice(o, Names.office(o), Names.country(o), bookingUrl(co, o), mapOf("email" to "mailto:?body=" + bookingUrl(co, o))) },
            advisers.map { a -> LinkAdviser(a.id, a.name, a.firmId!!, Names.office(a.firmId), Names.country(a.firmId), bookingUrl(co, a.firmId!!, a.id)) },
            co.clicksThisMonth))
    }
    route("GET", "/api/partner/webinars") { co(); ok(state.webinars.filter { Instant.parse(it.startsAt).isAfter(Instant.now()) }) }
    route("GET", "/api/partner/qr") {
        val co = co()
        val office = query["office"]?.takeIf { it in co.offices } ?: throw HttpError(404, "no such office")
        if (query["format"] != "png") throw HttpError(400, "format must be png")
        val adviser = query["adviser"]?.let { a -> state.staff(a)?.takeIf { it.role == "adviser" } ?: throw HttpError(404, "no such adviser") }
        respond(200, qrPng(bookingUrl(co, office, adviser?.id)), "image/png")
    }

    route("GET", "/api/partner/cases") {
        val co = co()
        val cases = state.casesOf(co)
        val year = LocalDate.now().year
        val thisYear = cases.filter { (it.paid?.on ?: it.policyIssuedOn ?: "$year").startsWith("$year") }.groupBy { it.currency }
            .mapValues { (_, l) -> l.groupBy { it.status }.mapValues { (_, s) -> s.sumOf { it.paid?.amount ?: it.share } } }
        ok(PartnerCases(co.kind, cases, Totals(thisYear, emptyMap(), year),
            co.offices.associateWith { Entity(Names.office(it) + " Lda", "Avenida da Liberdade 1, " + Names.country(it), "PT5000000${co.offices.indexOf(it)}", "invoices+$it@briarfield.example", true) },
            Payment(co.address, co.bankDetails?.filterNot { it.isWhitespace() }?.takeLast(4), co.selfBillingAgreedAt, co.taxId)))
    }
    route("GET", "/api/partner/cases/{id}/invoice") {
        val (_, m) = readyCase()
        respond(200, m.pdf ?: throw HttpError(404, "No invoice for this case yet."), "application/pdf")
    }
    route("POST", "/api/partner/cases/{id}/invoice") {
        val (case, _) = readyCase()
        if (case.status != "ready_to_invoice") throw HttpError(409, "This case is not ready to invoice.")
        val parts = parts()
        val file = parts["file"]?.takeIf { it.size > 4 && it.copyOf(4).decodeToString() == "%PDF" } ?: throw HttpError(400, "Attach the invoice as a PDF.")
        val number = parts["number"]?.decodeToString()?.trim()?.ifEmpty { null } ?: throw HttpError(400, "number is required")
        val date = parts["date"]?.decodeToString()?.trim()
        state.invoiced(case.id, CaseInvoice(number, date, false, case.share, true), file)
    }
    route("GET", "/api/partner/cases/{id}/self-bill") {
        val (case, _) = readyCase()
        if (case.status != "ready_to_invoice") throw HttpError(409, "This case is not ready to invoice.")
        respond(200, selfBillPdf(co(), case, "PREVIEW"), "application/pdf")
    }
    route("POST", "/api/partner/cases/{id}/self-bill") {
        val co = co()
        val (case, _) = readyCase()
        if (case.status != "ready_to_invoice") throw HttpError(409, "This case is not ready to invoice.")
        if (co.selfBillingAgreedAt == null) throw HttpError(409, "Agree to self-billing in your payment details first.")
        val number = "SB-${LocalDate.now().year}-" + "%03d".format(state.money.values.count { it.invoice?.selfBilled == true } + 1)
        state.invoiced(case.id, CaseInvoice(number, LocalDate.now().toString(), true, case.share, true), selfBillPdf(co, case, number))
    }
    route("GET", "/api/partner/statements") {
        val co = co()
        val period = query["period"]?.takeIf { it.matches(Regex("\\d{4}")) } ?: throw HttpError(400, "period must be a year")
        val rows = state.casesOf(co).filter { (it.paid?.on ?: it.policyIssuedOn)?.startsWith(period) == true }
        fun row(c: MyCase) = listOf(c.client, c.product, c.provider ?: "", c.statusName, c.policyIssuedOn ?: "", c.currency, "%.2f".format(java.util.Locale.ROOT, c.share),
            c.invoice?.number ?: "", c.paid?.on ?: "", c.paid?.amount?.let { "%.2f".format(java.util.Locale.ROOT, it) } ?: "")
        when (query["format"]) {
            "csv" -> respond(200, (listOf(listOf("Client", "Product", "Provider", "Status", "Policy issued", "Currency", "Your share", "Invoice", "Paid on", "Paid"))
                + rows.map(::row)).joinToString("\r\n", postfix = "\r\n") { r -> r.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } }.toByteArray(), "text/csv")
            "pdf" -> respond(200, pdf("${co.company} - statement $period", rows.map { row(it).filter(String::isNotEmpty).joinToString("  |  ") }
                .ifEmpty { listOf("No cases in $period.") }), "application/pdf")
            else -> throw HttpError(400, "format must be csv or pdf")
        }
    }

    route("PUT", "/api/partner/payment") {
        val co = coAdmin()
        co.address = need("billingAddress"); co.taxId = need("vatNumber")
        str("bankDetails")?.trim()?.ifEmpty { null }?.let { co.bankDetails = it }
        if (bool("agreeSelfBilling") == true && co.selfBillingAgreedAt == null) co.selfBillingAgreedAt = Instant.now().toString()
    }
    route("PUT", "/api/partner/weekly-summary") { co().weeklySummary = bool("on") ?: throw HttpError(400, "on is required") }
    route("POST", "/api/partner/terms") {
        val co = coAdmin()
        if (need("version") != state.termsVersion) throw HttpError(409, "These terms have changed; read the current ones.")
        co.termsAccepted = state.termsVersion; co.termsAcceptedAt = Instant.now().toString()
    }

    route("GET", "/api/partner/team") { ok(co().team) }
    route("POST", "/api/partner/team") {
        val co = coAdmin()
        val email = need("email").trim().lowercase()
        if (!email.contains("@")) throw HttpError(400, "Enter a valid email address.")
        if (co.team.any { it.email == email }) throw HttpError(409, "This person is already on your team.")
        val name = need("name").trim()
        co.team += TeamMember(state.id("tm"), co.code + "-" + name.split(' ').joinToString("") { it.take(1) }.uppercase(), name, email, active = true)
    }
    route("PUT", "/api/partner/team/{id}") {
        val co = coAdmin()
        val i = co.team.indexOfFirst { it.id == path["id"] }.takeIf { it >= 0 } ?: throw HttpError(404, "no such team member")
        co.team[i] = co.team[i].copy(active = bool("active") ?: throw HttpError(400, "active is required"))
    }

    route("POST", "/api/partner/introductions") {
        val co = co()
        val name = need("name").trim()
        val email = need("email").trim().lowercase()
        val office = need("office").takeIf { it in co.offices } ?: throw HttpError(400, "Choose one of your offices.")
        if (bool("clientAgreed") != true) throw HttpError(400, "The client must agree to be contacted.")
        val known = state.contacts.firstOrNull { it.email.equals(email, ignoreCase = true) }
        val contact = known ?: Contact(state.id("ct"), office, name, email, str("phone"), str("country"), "new_enquiry", "Partner referral",
            createdAt = Instant.now().toString()).also { state.contacts += it }
        val adviser = str("adviser")?.let { state.staff(it) }
        val r = Referral(state.id("rf"), "partner", contact.id, name, contact.stage, office, "Introduced in the app", PartnerRef(co.id, co.company, co.code),
            adviser = adviser?.let { com.qualerex.team.api.AdviserRef(it.id, it.name) }, agreedSplit = co.defaultSplit, consent = bool("shareProgress"),
            note = str("note"), createdAt = Instant.now().toString(), partnerStage = "referral_received", partnerStageName = Names.partnerStage("referral_received"),
            review = known?.let { if (it.stage in setOf("client", "review_due")) "existing_client" else "existing_contact" }, partnerKind = co.kind, partnerReady = true)
        state.referrals += r
        state.partnerEvent(r.id, "referral_received", null)
        state.staff.filter { it.role == "admin" || it.id == adviser?.id }.forEach { state.notify(it.id, "referral.new", NotificationPayload(name = name, contactId = contact.id)) }
    }
}
