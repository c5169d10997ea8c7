/*
 * Routes an AppModel's state to a screen and holds the screens that come before the main apps:
 * waiting for the user record, email-code sign-in, biometric unlock, and a partner's second step.
 * App switches on model.phase and, once Ready, on model.me. Each screen changes the model by
 * calling signedIn, unlock, refreshMe or signOut, and App re-reads phase and me to pick the next
 * screen. Screens keep their form state in remember and run network calls in a composition
 * coroutine scope. A busy flag disables buttons and blocks repeated requests, and model.problem
 * turns failures into text shown at the foot of the page.
 */
package com.qualerex.team.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.qualerex.team.AppModel
import com.qualerex.team.LocalAuth
import com.qualerex.team.Phase
import com.qualerex.team.R
import com.qualerex.team.api.TotpSetup
import com.qualerex.team.api.TwoStepMethods
import com.qualerex.team.ui.partner.PartnerApp
import com.qualerex.team.ui.team.TeamApp
import com.qualerex.team.ui.theme.os
import kotlinx.coroutines.launch

/** Picks the screen for the model's phase: sign-in, lock, second step, or the partner or team app. */
@Composable
fun App(model: AppModel) {
    Box(Modifier.fillMaxSize()) {
        when (model.phase) {
            Phase.SignIn -> SignInScreen(model)
            Phase.Locked -> LockScreen(model)
            Phase.Ready -> {
                val me = model.me
                when {
                    me == null -> Waiting(model)
                    // The safe call makes twoStep smart-cast to non-null here, so verified can be
                    // read directly. A partner whose twoStep is null, or not required, goes
                    // straight to PartnerApp, and non-partners never reach the second step.
                    me.isPartner && me.twoStep?.required == true && !me.twoStep.verified ->
                        SecondStepScreen(model, me.twoStep.methods)
                    me.isPartner -> PartnerApp(model)
                    else -> TeamApp(model)
                }
            }
        }
    }
}

/** A column that fits the screen and scrolls when it has to. */
@Composable
private fun Page(gap: Int = 14, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(gap.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Follows the system dark setting rather than the app theme, showing the white wordmark on dark
 * backgrounds.
 */
@Composable
private fun Mark() {
    val dark = isSystemInDarkTheme()
    Image(
        painterResource(if (dark) R.drawable.wordmark_white else R.drawable.wordmark),
        contentDescription = "Briarfield",
        modifier = Modifier.height(30.dp),
    )
}

// ---- waiting for `me` -------------------------------------------------------

@Composable
private fun Waiting(model: AppModel) {
    Page {
        Mark()
        // A null problem means me is still loading. A non-null one offers a retry through
        // refreshMe and a way out through signOut.
        val problem = model.meProblem
        if (problem == null) {
            Loading()
        } else {
            Problem(problem)
            // This scope lives only while the error branch is composed, so a retry still running
            // is cancelled if the branch leaves composition.
            val scope = rememberCoroutineScope()
            Secondary("Try again") { scope.launch { model.refreshMe() } }
            Secondary("Sign out") { model.signOut() }
        }
    }
}

// ---- sign in: request a code, enter it --------------------------------------

@Composable
private fun SignInScreen(model: AppModel) {
    val auth = LocalAuth.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Sent switches the page from email entry to code entry, and it only becomes true after
    // sendCode succeeds.
    var sent by remember { mutableStateOf(false) }
    // Busy is shared by send and verify, so one request at a time runs from this screen.
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Send trims and lowercases the email the same way verify does, so the code goes to the same
    // address that signs in. Busy is cleared after both success and failure.
    fun send() {
        busy = true; problem = null
        scope.launch {
            try { model.api.sendCode(email.trim().lowercase()); sent = true }
            catch (e: Exception) { problem = model.problem(e) }
            busy = false
        }
    }

    fun verify() {
        // Both the auto-submit in the code field and the Sign in button call verify. This guard
        // stops a second request while one is running, and also stops a short code.
        if (code.length != 6 || busy) return
        busy = true; problem = null
        scope.launch {
            try {
                val token = model.api.signIn(email.trim().lowercase(), code)
                // On a device with a screen lock, the prompt's outcome is passed to signedIn as
                // its second argument, so a declined prompt still reaches signedIn, with false.
                // Without a screen lock it is always true.
                if (model.vault.deviceSecure) {
                    auth.authenticate("Keep Briarfield Team unlocked with your fingerprint or face") { ok ->
                        model.signedIn(token, ok)
                    }
                } else {
                    model.signedIn(token, true)
                }
            } catch (e: Exception) { code = ""; problem = model.problem(e) }
            // This runs as soon as signIn returns, even if the biometric callback has not fired
            // yet.
            busy = false
        }
    }

    Page {
        Mark()
        Text(if (sent) "Check your email" else "Sign in", style = MaterialTheme.typography.headlineLarge, color = os.ink, modifier = Modifier.padding(top = 20.dp))

        if (!sent) {
            Text("Use the email address you use with Briarfield (your work email, or the one you signed up with as a partner). We will email you a code.", color = os.ink2)
            OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            Primary("Send code", enabled = email.contains("@") && !busy) { send() }
        } else {
            Text("We have emailed a 6-digit code to $email. It lasts 10 minutes.", color = os.ink2)
            OutlinedTextField(
                value = code,
                onValueChange = { value ->
                    code = value.filter { it.isDigit() }.take(6)
                    // Signs in as soon as all six digits are there.
                    if (code.length == 6) verify()
                },
                label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            Primary("Sign in", enabled = code.length == 6 && !busy) { verify() }
            // The typed email is kept so it can be corrected, but the old code is dropped.
            TextButton(onClick = { sent = false; code = "" }, modifier = Modifier.fillMaxWidth()) { Text("Use a different email") }
        }

        problem?.let { Problem(it) }
    }
}

// ---- locked -----------------------------------------------------------------

@Composable
private fun LockScreen(model: AppModel) {
    val auth = LocalAuth.current
    // Failed shows the email fallback. It is set when the prompt fails, or when the prompt
    // succeeds but model.unlock returns false.
    var failed by remember { mutableStateOf(false) }

    fun unlock() {
        auth.authenticate("Unlock Briarfield Team") { ok ->
            if (ok) failed = !model.unlock()
            else failed = true
        }
    }

    // Open the prompt as soon as the screen shows.
    LaunchedEffect(Unit) { unlock() }

    Page {
        Mark()
        Text("Locked", style = MaterialTheme.typography.headlineLarge, color = os.ink, modifier = Modifier.padding(top = 20.dp))
        Text("Unlock with your fingerprint, face or screen lock.", color = os.ink2)
        // Reopens the prompt if the automatic one was dismissed.
        Primary("Unlock") { unlock() }
        if (failed) {
            Secondary("Sign in with email instead") { model.signOut() }
        }
    }
}

// ---- partners: TOTP enrollment and the passkey notice -----------------------

@Composable
private fun SecondStepScreen(model: AppModel, methods: TwoStepMethods) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    // Setup stays null until beginAuthenticatorSetup succeeds. Then it holds the link and key for
    // enrollment.
    var setup by remember { mutableStateOf<TotpSetup?>(null) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Verify uses the same length-and-busy guard as sign-in, shared by auto-submit and the
    // Continue button.
    fun verify() {
        if (code.length != 6 || busy) return
        busy = true
        scope.launch {
            // After the server accepts the code, refreshMe reloads me so App can check twoStep
            // again and leave this screen.
            try { model.api.verifySecondStep(code); model.refreshMe() }
            catch (e: Exception) { code = ""; problem = model.problem(e) }
            busy = false
        }
    }

    Page {
        Mark()
        Text("One more step", style = MaterialTheme.typography.headlineLarge, color = os.ink, modifier = Modifier.padding(top = 20.dp))

        when {
            // A started enrollment takes this branch too. For example, with totp and passkey both
            // false, tapping setup makes setup non-null, and this branch replaces the setup button
            // with the link, the key and the code field.
            methods.totp || setup != null -> {
                Text(
                    if (setup == null) "Enter the 6-digit code from your authenticator app."
                    else "Add Briarfield to your authenticator app, then enter the 6-digit code it shows.",
                    color = os.ink2,
                )

                // RunCatching turns a failed launch, such as when no installed app handles the
                // link, into a message that points at the key shown below.
                setup?.let { s ->
                    Secondary("Add to my authenticator app") {
                        // Hands the setup link to whichever app on the phone opens it.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.uri))) }
                            .onFailure { problem = "No authenticator app on this phone opened the link. Type the key below into it instead." }
                    }
                    Text("Or type this key into it:", color = os.ink3, style = MaterialTheme.typography.bodySmall)
                    // Monospace keeps similar-looking characters apart while the key is typed by
                    // hand.
                    Text(s.secret, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace), color = os.ink)
                }

                OutlinedTextField(
                    value = code,
                    onValueChange = { value ->
                        code = value.filter { it.isDigit() }.take(6)
                        // Verifies as soon as all six digits are there.
                        if (code.length == 6) verify()
                    },
                    label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Primary("Continue", enabled = code.length == 6 && !busy) { verify() }
            }
            // Passkey users without totp get no setup button here, only a notice and a link to the
            // web portal.
            methods.passkey -> {
                Text(
                    "You sign in to the Briarfield Portal on the web with a passkey. To use this app, add an authenticator app in the portal\u2019s Settings first, then come back.",
                    color = os.ink2,
                )
                Primary("Open the Briarfield Portal") {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://team.briarfield.example/two-step")))
                }
            }
            else -> {
                Text(
                    "To keep your introductions private, the Briarfield Portal asks for a code from an authenticator app (such as Google Authenticator, Microsoft Authenticator or 1Password) each time you sign in.",
                    color = os.ink2,
                )
                // Busy disables this button while the request runs, so setup is not started twice.
                Primary("Set up an authenticator app", enabled = !busy) {
                    busy = true
                    scope.launch {
                        // The problem is cleared only on success, so an earlier error stays
                        // visible if a retry fails.
                        try { setup = model.api.beginAuthenticatorSetup(); problem = null }
                        catch (e: Exception) { problem = model.problem(e) }
                        busy = false
                    }
                }
            }
        }

        problem?.let { Problem(it) }

        // Sign out appears under every branch, so a partner who cannot finish this step can still
        // leave.
        TextButton(onClick = { model.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}
