/*
 * Drives MainActivity through Compose test actions while the standIn rule holds server-side state
 * that the tests read and change directly, under a lock on standIn.state. Each test either types
 * its way through the sign-in screens or skips them by putting a token into standIn.state.tokens
 * and calling AppModel.signedIn on the UI thread. It then waits for a piece of text that marks the
 * screen it expects to reach. Codes the app asks for come from that same state: the last emailed
 * code, or a TOTP computed from a staff record's secret. The lock test also moves the activity
 * through its lifecycle and advances ShadowSystemClock, which supplies the time spent away.
 */
package com.qualerex.team.ui

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.qualerex.team.AppModel
import com.qualerex.team.MainActivity
import com.qualerex.team.StandIn
import com.qualerex.team.signIn
import com.qualerex.team.waitForText
import com.qualerex.team.waitForPrompt
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.lastCode
import stubs.server.totp

/** Sign-in, lock, the partners' second step and the wait for `me`, from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes standIn the outer rule, so it is set up before the compose rule launches the
     * activity and torn down after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val tom = "tom@briarfield.example"

    /**
     * Typing the address in two parts checks that Send code stays disabled for a partial address
     * such as "tom".
     */
    @Test fun `the emailed code signs in by itself, a wrong one is cleared with the server's message`() {
        compose.onNodeWithText("Email").performTextInput("tom")
        compose.onNodeWithText("Send code").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput("@briarfield.example")
        compose.onNodeWithText("Send code").assertIsEnabled().performClick()
        compose.waitForText("Check your email")
        // lastCode reads the code the server last issued for this address; the !! fails the test
        // if no code was sent.
        val code = standIn.state.lastCode(tom)!!
        // Adding one and wrapping at a million gives a six-digit code that always differs from the
        // real one, e.g. "004211" becomes "004212" and "999999" becomes "000000".
        compose.onNodeWithText("Code").performTextInput("%06d".format((code.toInt() + 1) % 1_000_000))
        compose.waitForText("That code is wrong or has expired. Check it, or send a new one.")
        // After a rejected code the field must be empty again, so the next code is not appended to
        // the wrong one.
        compose.onNodeWithText("Code").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        // Going back must keep the address, which lets Send code be tapped again without retyping
        // it.
        compose.onNodeWithText("Use a different email").performClick()
        compose.onNodeWithText("Email").assert(hasText(tom))
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("Check your email")
        // No button is pressed after the correct code is typed, so reaching Referrals shows that
        // entering the code alone submits it.
        compose.onNodeWithText("Code").performTextInput(standIn.state.lastCode(tom)!!)
        compose.waitForText("Referrals")
    }

    @Test fun `more than a minute away locks, and a failed prompt offers the email sign-in`() {
        // Both the application and the activity contexts are set up, so whichever context the app
        // asks for these services, it sees a secure device on which biometrics can authenticate.
        for (context in listOf(RuntimeEnvironment.getApplication(), compose.activity)) {
            shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        }
        // signed in with the token kept, as the sign-in screen leaves it after its own prompt
        synchronized(standIn.state) { standIn.state.tokens["t-tom"] = "st-adviser" }
        compose.runOnUiThread { ViewModelProvider(compose.activity)[AppModel::class.java].signedIn("t-tom", true) }
        compose.waitForText("Referrals")
        val scenario = compose.activityRule.scenario
        // CREATED stops the activity without destroying it; the clock moves 61 seconds while it is
        // stopped, which is more than the minute in the test's name, and the resume should then
        // show the lock.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Locked")
        compose.waitForPrompt()
        // A user-cancelled biometric error is the failed prompt that should make the email
        // fallback appear.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        compose.waitForText("Sign in with email instead")
        compose.onNodeWithText("Sign in with email instead").performClick()
        compose.waitForText("Send code")
    }

    /**
     * Covers the whole second step for a partner: enrolment with a wrong code and then a right
     * one, and a later sign-in that asks for the code again.
     */
    @Test fun `a partner sets up an authenticator and reaches the partner app with its code, asked again at each sign-in`() {
        compose.signIn(standIn, "pat@northwind.example")
        compose.waitForText("One more step")
        compose.onNodeWithText("Set up an authenticator app").performClick()
        compose.waitForText("Add to my authenticator app")
        // The secret is read from the staff record the enrolment created, and the screen must show
        // the same text so it can be entered by hand.
        val secret = synchronized(standIn.state) { standIn.state.staff("pt_new")!!.totpSecret!! }
        compose.onNodeWithText(secret).assertExists()
        val good = totp(secret)
        // The same add-one-and-wrap step as for the emailed code gives a wrong code that still has
        // six digits.
        compose.onNodeWithText("Code").performTextInput("%06d".format((good.toInt() + 1) % 1_000_000))
        compose.waitForText("That code is not right. Check the time on your phone and try again.")
        compose.onNodeWithText("Code").performTextInput(totp(secret))
        compose.waitForText("Introduce")
        // a later sign-in asks for the code again
        synchronized(standIn.state) { standIn.state.tokens["t-pat"] = "pt_new" }
        compose.runOnUiThread { ViewModelProvider(compose.activity)[AppModel::class.java].signedIn("t-pat", false) }
        compose.waitForText("Enter the 6-digit code from your authenticator app.")
        compose.onNodeWithText("Code").performTextInput(totp(secret))
        compose.waitForText("Introduce")
    }

    @Test fun `a partner who uses a passkey on the web is told to add an authenticator there`() {
        compose.signIn(standIn, "lee@northwind.example")
        // substring is needed because the shown message carries more text after this opening.
        compose.waitForText("You sign in to the Briarfield Portal on the web with a passkey", substring = true)
        compose.onNodeWithText("Open the Briarfield Portal").assertExists()
    }

    @Test fun `when the profile does not load, the problem shows and a retry moves on`() {
        // Setting outage to the profile path makes the server fail that request; it is cleared
        // before Try again, so the retry succeeds.
        standIn.state.outage = "/api/me"
        compose.signIn(standIn, tom)
        compose.waitForText("Briarfield is down for maintenance. Try again soon.")
        standIn.state.outage = null
        compose.onNodeWithText("Try again").performClick()
        compose.waitForText("Referrals")
    }
}
