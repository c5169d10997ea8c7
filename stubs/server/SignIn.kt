/*
 * API stand-in (see ApiServer.kt): email-code sign-in, tokens, `me`, and the partners' second step
 * (an RFC 6238 authenticator: 30 s step, SHA-1, 6 digits). No mail is sent: a code goes to the
 * log and to State.outbox, where a test reads it.
 */
package stubs.server

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.commons.codec.binary.Base32
import com.qualerex.team.api.Me
import com.qualerex.team.api.TotpSetup
import com.qualerex.team.api.TwoStep
import com.qualerex.team.api.TwoStepMethods

private val random = SecureRandom()

/** The 6-digit RFC 6238 code of [secret] (base32) for the 30 s step holding [at]. */
fun totp(secret: String, at: Instant = Instant.now()): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(Base32().decode(secret), "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(at.epochSecond / 30).array())
    val o = h[h.size - 1].toInt() and 0xf
    val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(n % 1_000_000)
}

/** The last code "emailed" to [email], for tests. */
fun State.lastCode(email: String): String? = synchronized(this) { outbox.lastOrNull { it.to == email.lowercase() }?.code }

fun Staff.me(verified: Boolean) = Me(id, name, email, role, firmId, null, if (role == "partner") TwoStep(twoStepRequired, verified, TwoStepMethods(totp, passkey)) else null)

fun ApiServer.signIn() {
    route("POST", "/api/auth/code", auth = false) {
        val email = need("email").trim().lowercase()
        if (!email.contains("@")) throw HttpError(400, "Enter a valid email address.")
        // Unknown addresses get the same answer and no code, so the reply tells nothing.
        if (state.byEmail(email) != null) {
            val code = "%06d".format(random.nextInt(1_000_000))
            state.outbox += Mail(email, code, Instant.now().plusSeconds(600))
            println("API stand-in: sign-in code for $email is $code (lasts 10 minutes)")
        }
    }
    route("POST", "/api/auth/sign-in", auth = false) {
        val email = need("email").trim().lowercase()
        val mail = state.outbox.lastOrNull { it.to == email }
        val user = state.byEmail(email)
        if (user == null || mail == null || mail.code != str("code") || Instant.now().isAfter(mail.expires)) {
            throw HttpError(400, "That code is wrong or has expired. Check it, or send a new one.")
        }
        state.outbox.remove(mail)
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        state.tokens[token] = user.id
        ok(buildJsonObject { put("token", token) })
    }
    route("GET", "/api/me") { ok(me.me(token in state.verified)) }
    route("POST", "/api/two-step/totp") {
        val secret = Base32().encodeToString(ByteArray(20).also { random.nextBytes(it) }).trimEnd('=')
        me.totpSecret = secret
        ok(TotpSetup(secret, "otpauth://totp/Briarfield:${me.email}?secret=$secret&issuer=Briarfield&algorithm=SHA1&digits=6&period=30"))
    }
    route("POST", "/api/two-step/verify") {
        val secret = me.totpSecret ?: throw HttpError(409, "Set up an authenticator app first.")
        val code = need("code")
        val now = Instant.now()
        // One step either side allows for a phone clock that is a little off.
        if ((-1L..1L).none { totp(secret, now.plusSeconds(it * 30)) == code }) throw HttpError(400, "That code is not right. Check the time on your phone and try again.")
        state.verified += token!!; me.totp = true
    }
}
