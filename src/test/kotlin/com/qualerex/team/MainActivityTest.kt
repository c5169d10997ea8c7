/*
 * Drives MainActivity under Robolectric against the ApiServer that StandIn starts on a free port.
 * It covers sign-in, a session the server ends, the lock after time away, sign-out, and message
 * delivery while the app is shown or away. StandIn is the outer rule, so the API base URL setting
 * is written before the compose rule exists. Each test then calls start() itself, and close() ends
 * the scenario afterwards. Assertions read AppModel through ViewModelProvider on the current
 * activity. UI checks poll the semantics tree for up to 30 seconds, because network calls finish
 * off the main thread.
 */
package com.qualerex.team

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.qualerex.team.api.Api
import com.qualerex.team.api.ApiMessages
import com.qualerex.team.messaging.Content
import com.qualerex.team.messaging.MemoryStore
import com.qualerex.team.messaging.Messenger
import com.qualerex.team.messaging.Party
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/** The session's jobs (issue 4), driven through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain fixes the order: the server and settings come up before the compose rule and go
     * down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The model is looked up again on every read rather than kept. After scenario.close() and
     * start() it therefore returns the new activity's AppModel. onActivity runs its block before
     * returning, so model is set when !! reads it.
     */
    private val model: AppModel get() {
        var model: AppModel? = null
        scenario.onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
        return model!!
    }
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun close() = scenario.close()

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits on shown text rather than on the model, since screens change only after off-thread
     * calls complete; it fails after 30 s.
     */
    private fun showing(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A phone with a screen lock and a biometric: a kept token needs the prompt. */
    private fun secureDevice() {
        // Both shadows report a screen lock and an available biometric, the device state the
        // prompt tests rely on.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    private fun passPrompt() {
        compose.waitForPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /** Signed in as Tom with the token kept, as the sign-in screen leaves it after its own prompt. */
    private fun signedInKept() {
        // The token is mapped to the user in the server state, under its lock, before the model is
        // told it is signed in. The server then accepts the first call made with it.
        synchronized(standIn.state) { standIn.state.tokens["t-tom"] = "st-adviser" }
        scenario.onActivity { ViewModelProvider(it)[AppModel::class.java].signedIn("t-tom", true) }
    }

    private fun signIn(email: String) {
        showing("Send code")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        showing("Check your email")
        // The code is read from the server state, which recorded it when Send code was clicked; !!
        // fails the test if no code was recorded for that email.
        compose.onNodeWithText("Code").performTextInput(standIn.state.lastCode(email)!!)
    }

    /** Leaves the app for [seconds] and comes back (onStop, then onStart). */
    private fun away(seconds: Long) {
        // CREATED runs onStop. The shadow clock then advances, and RESUMED runs onStart and
        // onResume, so time the app reads from SystemClock includes the gap.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun `a fresh start asks to sign in, and a good code reaches the team app`() {
        start()
        signIn("tom@briarfield.example")
        showing("Clients")
        assertEquals("Tom Reed", model.me?.name)
    }

    @Test fun `a session the server has ended goes back to sign-in`() {
        start()
        signIn("tom@briarfield.example")
        showing("Clients")
        // Clearing every token makes the server refuse the current one. The tab tap then triggers
        // a call whose refusal must return the app to sign-in.
        synchronized(standIn.state) { standIn.state.tokens.clear() }
        compose.onNode(hasText("Clients") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        showing("Send code")
        assertEquals(Phase.SignIn, model.phase)
    }

    @Test fun `more than a minute away locks, and the prompt unlocks`() {
        secureDevice()
        start()
        signedInKept()
        showing("Clients")
        // 30 s away stays in Phase.Ready; 61 s is past the minute, so Locked must show until the
        // prompt succeeds.
        away(30)
        assertEquals(Phase.Ready, model.phase)
        away(61)
        showing("Locked")
        passPrompt()
        showing("Clients")
        assertEquals(Phase.Ready, model.phase)
    }

    @Test fun `sign-out returns to sign-in, and a restart stays signed out`() {
        secureDevice()
        start()
        signedInKept()
        showing("Me")
        compose.onNodeWithText("Me").performClick()
        showing("Sign out")
        // Sign out may lie below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        showing("Send code")
        // The vault no longer holds a token, so the restart after scenario.close() must land on
        // sign-in again.
        assertFalse(model.vault.hasToken)
        scenario.close()
        start()
        showing("Send code")
        assertEquals(Phase.SignIn, model.phase)
    }

    @Test fun `a staff member's messages come in while the app is shown, not while it is away`() {
        start()
        signIn("tom@briarfield.example")
        // Waits until the model has a messenger before the second staff member writes, so there is
        // a receiver for the message.
        compose.waitUntil(30_000) { model.messaging.messenger != null }
        // Ana, on her own phone, writes to the team chat both are in.
        val ana = runBlocking {
            // A separate Api with no token requests and uses a code for the second staff member. A
            // Messenger is then opened on its own MemoryStore, as a second phone would be.
            val api = Api(standIn.server.url) { null }
            api.sendCode("ana@briarfield.example")
            val token = api.signIn("ana@briarfield.example", standIn.state.lastCode("ana@briarfield.example")!!)
            Messenger.open(MemoryStore(), ApiMessages(Api(standIn.server.url) { token }), Party("staff", "st-adviser2"), "test", "Ana Costa")
        }
        runBlocking { ana.send("/team/ch_all", Content("Morning, Tom")) }
        compose.waitUntil(30_000) { model.messaging.arrived == 1 }

        // With the activity stopped, the 3 s sleep leaves time for a delivery; arrived must stay
        // at 1 while away.
        scenario.moveToState(Lifecycle.State.CREATED)
        runBlocking { ana.send("/team/ch_all", Content("Are you there?")) }
        Thread.sleep(3_000)
        assertEquals(1, model.messaging.arrived)

        scenario.moveToState(Lifecycle.State.RESUMED)
        // Once resumed, the held message must arrive, taking arrived to 2 and the team unread
        // count above zero.
        compose.waitUntil(30_000) { model.messaging.arrived == 2 }
        assertTrue(model.messaging.unread.team > 0)
    }
}
