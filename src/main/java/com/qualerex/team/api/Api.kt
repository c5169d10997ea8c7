/*
 * Wraps the firm's HTTP API for the app. Each endpoint method builds its request through
 * request(), which asks the token lambda for the bearer token every time, so signing in or out
 * takes effect without a new Api. Typed answers go through read or exchange (a GET or POST, then
 * ApiDecode on the IO dispatcher), calls whose answer is not read go through send, and streamed
 * answers go through sse on the longPoll client. Request bodies are JsonObjects built with obj and
 * sent as UTF-8 JSON; apiJson and Call.await are public and top-level, beside the class.
 */
package com.qualerex.team.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** How every answer is read: unknown keys are skipped, absent ones take the DTOs' defaults. */
val apiJson = Json { ignoreUnknownKeys = true }

/** Runs the call on OkHttp's threads; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    // enqueue runs the call on OkHttp's dispatcher threads, so the coroutine's own thread is not
    // blocked while it waits; one of the two callbacks resumes the continuation.
    enqueue(object : Callback {
        // A network failure arrives here as an IOException and is thrown from await.
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        // If the coroutine was already cancelled when the answer arrives, the lambda closes the
        // response so its connection is not left open.
        override fun onResponse(call: Call, response: Response) = cont.resume(response) { _, r, _ -> r.close() }
    })
}

/**
 * The firm's API (methods and paths: README.md, "API paths"). [base] is the server's address from the settings;
 * [token] hands in the session's token, null before sign-in.
 */
class Api(private val base: String, private val token: () -> String?) {
    /**
     * The client for ordinary calls, with OkHttp's default timeouts; longPoll is derived from it
     * with newBuilder, so the two share a connection pool and dispatcher.
     */
    val http: OkHttpClient = OkHttpClient()

    /** For the inbox's long poll (it holds up to 25 s) and the event streams. */
    val longPoll: OkHttpClient = http.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()

    /** A request to [url] carrying the session's bearer token. */
    fun request(url: String): Request.Builder =
        Request.Builder().url(url).apply { token()?.let { header("Authorization", "Bearer $it") } }

    /** The relay's paths (see messaging) live under /api/messages. */
    fun messagesUrl(path: String): String = "$base/api/messages$path"

    /**
     * Runs ApiCall for the request on the IO dispatcher and hands back its Response, which the
     * caller must close, as send and uploadInvoice do. Pass longPoll as the client for requests
     * that may wait long.
     */
    suspend fun call(request: Request, client: OkHttpClient = http): Response =
        withContext(Dispatchers.IO) { ApiCall(client, request)() }

    /**
     * Reads the body as text on the IO dispatcher, because reading a body blocks.
     */
    suspend fun text(response: Response): String = withContext(Dispatchers.IO) { readText(response) }

    suspend fun bytes(path: String, query: Map<String, String> = emptyMap()): ByteArray {
        // addQueryParameter percent-encodes each key and value, so a value holding & or = stays
        // one parameter; toHttpUrl throws IllegalArgumentException when base plus path is not a
        // valid URL.
        val url = "$base$path".toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val response = call(request(url.toString()).build())
        // use closes the response once the whole body is in memory, and also when reading fails.
        return withContext(Dispatchers.IO) { response.use { it.body.bytes() } }
    }

    // ---- sign-in --------------------------------------------------------------

    suspend fun sendCode(email: String) = send("POST", "/api/auth/code", obj { put("email", email) })

    /**
     * The answer must be an object with a primitive token field: getValue throws
     * NoSuchElementException when it is absent, and content gives the string without its JSON
     * quotes.
     */
    suspend fun signIn(email: String, code: String): String =
        exchange("/api/auth/sign-in", obj { put("email", email); put("code", code) }, JsonObject.serializer())
            .getValue("token").jsonPrimitive.content

    /**
     * AppModel.refreshMe calls this after sign-in or unlock to learn who is signed in.
     */
    suspend fun me(): Me = read("/api/me", Me.serializer())

    suspend fun verifySecondStep(code: String) = send("POST", "/api/two-step/verify", obj { put("code", code) })

    /**
     * exchange always POSTs, so obj {} sends the body {}.
     */
    suspend fun beginAuthenticatorSetup(): TotpSetup = exchange("/api/two-step/totp", obj {}, TotpSetup.serializer())

    // ---- team -----------------------------------------------------------------

    suspend fun bookings(scope: String): List<Booking> = read("/api/bookings?scope=$scope", ListSerializer(Booking.serializer()))

    /**
     * Also a POST of {}, with the booking id placed in the path as given.
     */
    suspend fun callPass(bookingId: String): CallPass = exchange("/api/bookings/$bookingId/pass", obj {}, CallPass.serializer())

    /**
     * The server wraps the list in an object, so MeetingList is decoded and only its meetings are
     * returned.
     */
    suspend fun meetings(): List<Meeting> = read("/api/meetings", MeetingList.serializer()).meetings

    suspend fun meetingPeople(): List<TeamPerson> = read("/api/meetings/people", MeetingPeople.serializer()).people

    suspend fun createMeeting(title: String, invited: List<String>, startsAt: String?, minutes: Int): Meeting =
        exchange(
            "/api/meetings",
            obj {
                put("title", title)
                // Each invited id becomes a JSON string in the invited array; an empty list sends
                // [].
                putJsonArray("invited") { invited.forEach { add(it) } }
                // A null startsAt is written as JSON null rather than left out, because put with a
                // nullable String writes JsonNull.
                put("startsAt", startsAt)
                put("minutes", minutes)
            },
            MeetingOne.serializer(),
        ).meeting

    suspend fun meetingPass(id: String): MeetingPass = exchange("/api/meetings/$id/pass", obj {}, MeetingPass.serializer())

    /**
     * send's default body makes this a POST of {}; nothing in the answer is read.
     */
    suspend fun endMeeting(id: String) = send("POST", "/api/meetings/$id/end")

    suspend fun contacts(): List<Contact> = read("/api/contacts", ListSerializer(Contact.serializer()))

    suspend fun contact(id: String): Contact = read("/api/contacts/$id", Contact.serializer())

    /**
     * A PUT carrying the new stage; the response is closed unread.
     */
    suspend fun setStage(contactId: String, stage: String) = send("PUT", "/api/contacts/$contactId/stage", obj { put("stage", stage) })

    suspend fun notifications(): List<Notification> = read("/api/notifications", ListSerializer(Notification.serializer()))

    suspend fun readAllNotifications() = send("POST", "/api/notifications/read-all")

    suspend fun createTeamChat(title: String, members: List<String>): String {
        val body = obj { put("title", title); putJsonArray("members") { members.forEach { add(it) } } }
        // Unlike the other calls, this one goes to the messaging relay: with base B the URL is
        // B/api/messages/team. The answer is decoded as Created, and its id is the new chat's id.
        return read(request(messagesUrl("/team")).post(json(body)).build(), Created.serializer()).id
    }

    // ---- referrals ------------------------------------------------------------

    suspend fun referrals(): List<Referral> = read("/api/referrals", ListSerializer(Referral.serializer()))

    /** Partner sign-ups waiting for approval. */
    suspend fun pendingPartners(): List<PartnerRow> = read("/api/partners/pending", ListSerializer(PartnerRow.serializer()))

    suspend fun cases(referralId: String): Cases = read("/api/referrals/$referralId/cases", Cases.serializer())

    /**
     * A null reason is sent as JSON null.
     */
    suspend fun moveReferral(id: String, stage: String, reason: String?) =
        send("POST", "/api/referrals/$id/stage", obj { put("stage", stage); put("reason", reason) })

    suspend fun decideReview(id: String, approve: Boolean) = send("POST", "/api/referrals/$id/review", obj { put("approve", approve) })

    /**
     * split goes as a JSON number and offices as an array of strings.
     */
    suspend fun approvePartner(id: String, split: Double, offices: List<String>) =
        send("POST", "/api/partners/$id/approve", obj { put("split", split); putJsonArray("offices") { offices.forEach { add(it) } } })

    suspend fun declinePartner(id: String, note: String) = send("POST", "/api/partners/$id/decline", obj { put("note", note) })

    /**
     * provider and expectedFee go as JSON null when absent; currency is always sent.
     */
    suspend fun addCase(referralId: String, product: String, provider: String?, currency: String, expectedFee: Double?) =
        send(
            "POST", "/api/referrals/$referralId/cases",
            obj { put("product", product); put("provider", provider); put("currency", currency); put("expectedFee", expectedFee) },
        )

    suspend fun confirmCase(caseId: String, actualFee: Double, policyIssuedOn: String) =
        send("POST", "/api/cases/$caseId/confirm", obj { put("actualFee", actualFee); put("policyIssuedOn", policyIssuedOn) })

    /**
     * send gives a DELETE no body at all.
     */
    suspend fun removeCase(caseId: String) = send("DELETE", "/api/cases/$caseId")

    suspend fun setDisclosed(caseId: String, date: String) = send("POST", "/api/cases/$caseId/disclosed", obj { put("date", date) })

    // ---- transcripts ----------------------------------------------------------

    private fun transcriptPath(subject: CallSubject) = when (subject) {
        is CallSubject.BookedCall -> "/api/bookings/${subject.id}/transcript"
        is CallSubject.TeamMeeting -> "/api/meetings/${subject.id}/transcript"
    }

    /**
     * after defaults to 0, so a first call asks with ?after=0; callers pass another number to read
     * from there.
     */
    suspend fun transcript(subject: CallSubject, after: Int = 0): TranscriptPage =
        read("${transcriptPath(subject)}?after=$after", TranscriptPage.serializer())

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection opens a new GET
     * of the events path.
     */
    fun transcriptEvents(subject: CallSubject): Flow<TranscriptEvent> =
        TranscriptEventFlow(sse(request("$base${transcriptPath(subject)}/events").get().build()))

    suspend fun startTranscript(subject: CallSubject, language: String): TranscriptStarted =
        exchange("${transcriptPath(subject)}/start", obj { put("language", language) }, TranscriptStarted.serializer())

    suspend fun stopTranscript(subject: CallSubject): TranscriptStopped =
        exchange("${transcriptPath(subject)}/stop", obj {}, TranscriptStopped.serializer())

    /**
     * apiJson encodes the batch as a JSON array, which is nested as the segments field of the
     * body.
     */
    suspend fun postSegments(subject: CallSubject, batch: List<NewSegment>): SegmentsStored =
        exchange(
            "${transcriptPath(subject)}/segments",
            obj { put("segments", apiJson.encodeToJsonElement(ListSerializer(NewSegment.serializer()), batch)) },
            SegmentsStored.serializer(),
        )

    /** The answer's text as it is written; a stream that ends without `done` was cut off. */
    fun askAboutCall(subject: CallSubject, question: String): Flow<String> = flow {
        // A mutable flag handed to AskAboutCallCollector together with this flow's collector; it
        // is checked only after the stream has ended.
        val done = Ref.BooleanRef()
        sse(request("$base${transcriptPath(subject)}/ask").post(json(obj { put("question", question) })).build())
            .collect(AskAboutCallCollector(this, done))
        // If the flag is still false when the stream closes, the flow throws IOException, so an
        // answer that ends without it reads as a failure.
        if (!done.element) throw IOException("the answer stream ended early")
    }

    /** The `(event, data)` pairs of a server-sent event stream; cancelling the flow cancels the call. */
    private fun sse(request: Request): Flow<Pair<String, String>> = channelFlow {
        // Uses longPoll, whose 90-second read timeout lets the stream sit quiet between events.
        val call = longPoll.newCall(request)
        // A child coroutine that waits until the flow is cancelled and then cancels the HTTP call,
        // so a read blocked on the socket ends too.
        val canceller = launch { try { awaitCancellation() } finally { call.cancel() } }
        readSse(call)
        // Once the stream ends normally, the waiter is cancelled. channelFlow waits for its
        // children, so without this step the flow would never complete; the waiter's finally then
        // calls cancel on the call that has already finished.
        canceller.cancel()
    }.flowOn(Dispatchers.IO)

    // ---- partners -------------------------------------------------------------

    suspend fun partnerMe(): PartnerMe = read("/api/partner/me", PartnerMe.serializer())

    suspend fun partnerDashboard(): PartnerDashboard = read("/api/partner/dashboard", PartnerDashboard.serializer())

    suspend fun partnerReferrals(): List<PartnerReferral> = read("/api/partner/referrals", ListSerializer(PartnerReferral.serializer()))

    suspend fun partnerReferral(id: String): PartnerReferralDetail = read("/api/partner/referrals/$id", PartnerReferralDetail.serializer())

    suspend fun partnerLinks(): PartnerLinks = read("/api/partner/links", PartnerLinks.serializer())

    suspend fun partnerWebinars(): List<PartnerWebinar> = read("/api/partner/webinars", ListSerializer(PartnerWebinar.serializer()))

    suspend fun partnerCases(): PartnerCases = read("/api/partner/cases", PartnerCases.serializer())

    suspend fun partnerTeam(): List<TeamMember> = read("/api/partner/team", ListSerializer(TeamMember.serializer()))

    suspend fun addTeamMember(name: String, email: String) =
        send("POST", "/api/partner/team", obj { put("name", name); put("email", email) })

    /**
     * A PUT carrying active as a JSON boolean.
     */
    suspend fun setTeamMember(id: String, active: Boolean) = send("PUT", "/api/partner/team/$id", obj { put("active", active) })

    suspend fun setWeeklySummary(on: Boolean) = send("PUT", "/api/partner/weekly-summary", obj { put("on", on) })

    suspend fun acceptTerms(version: String) = send("POST", "/api/partner/terms", obj { put("version", version) })

    /**
     * A POST of {}, with the case id in the path.
     */
    suspend fun approveSelfBill(caseId: String) = send("POST", "/api/partner/cases/$caseId/self-bill")

    suspend fun uploadInvoice(caseId: String, number: String, date: String, pdf: ByteArray) {
        // A multipart form with number and date as text fields and the PDF as the file field; for
        // number INV-7 the file is named INV-7.pdf.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("number", number)
            .addFormDataPart("date", date)
            .addFormDataPart("file", "$number.pdf", pdf.toRequestBody("application/pdf".toMediaType()))
            .build()
        // The response is closed unread, and nothing is returned.
        call(request("$base/api/partner/cases/$caseId/invoice").post(body).build()).close()
    }

    /**
     * bankDetails and agreeSelfBilling go as JSON null when they are not given.
     */
    suspend fun savePayment(billingAddress: String, vatNumber: String, bankDetails: String?, agreeSelfBilling: Boolean?) =
        send(
            "PUT", "/api/partner/payment",
            obj {
                put("billingAddress", billingAddress); put("vatNumber", vatNumber)
                put("bankDetails", bankDetails); put("agreeSelfBilling", agreeSelfBilling)
            },
        )

    /**
     * Sends the caller's object as it is, to the same path that introduceClient uses.
     */
    suspend fun introduce(body: JsonObject) = send("POST", "/api/partner/introductions", body)

    /** The practice form's introduction (partner/PartnerAppParts.kt); a refusal comes back as [ApiResult.Err]. */
    suspend fun introduceClient(r: IntroRequest): ApiResult = try {
        // A data class encodes to an object, so the cast holds. apiJson leaves encodeDefaults off,
        // so a service or value left at null is omitted from the body. Only an ApiException
        // becomes Err, carrying its status and its error, else its message, else an empty string;
        // any other failure still throws.
        send("POST", "/api/partner/introductions", apiJson.encodeToJsonElement(IntroRequest.serializer(), r) as JsonObject); ApiResult.Ok
    } catch (e: ApiException) { ApiResult.Err(e.status, e.error ?: e.message.orEmpty()) }

    /**
     * office is placed in the query as given.
     */
    suspend fun partnerServices(office: String): List<String> = read("/api/partner/services?office=$office", ListSerializer(String.serializer()))

    // ---- plumbing -------------------------------------------------------------

    private fun json(body: JsonObject) = body.toString().toRequestBody(JSON)

    /**
     * call already switches to IO; the outer withContext keeps ApiDecode's reading of the response
     * on IO as well.
     */
    private suspend fun <T> read(request: Request, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) { ApiDecode(call(request), serializer)() }

    /**
     * A GET of base plus path.
     */
    private suspend fun <T> read(path: String, serializer: KSerializer<T>): T = read(request("$base$path").get().build(), serializer)

    /**
     * A POST of body as JSON to base plus path, with the answer decoded by serializer.
     */
    private suspend fun <T> exchange(path: String, body: JsonObject, serializer: KSerializer<T>): T =
        read(request("$base$path").post(json(body)).build(), serializer)

    /** A call whose answer carries nothing the app reads. */
    private suspend fun send(method: String, path: String, body: JsonObject = obj {}) {
        // OkHttp refuses a null body for POST and PUT, so those always carry json(body), which is
        // {} by default; a DELETE gets null. The response is closed at once, which frees its
        // connection.
        call(request("$base$path").method(method, if (method == "DELETE") null else json(body)).build()).close()
    }

    companion object {
        /**
         * The content type of every JSON body, in UTF-8.
         */
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

        fun obj(b: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(b)
    }
}
