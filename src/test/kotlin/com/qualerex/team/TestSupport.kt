package com.qualerex.team

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.keystore.AndroidKeyStore
import stubs.server.ApiServer
import stubs.server.lastCode

/** What an app test needs before MainActivity starts: the keystore stand-in, and the API base URL setting. */
fun prepareApp(baseUrl: String) {
    AndroidKeyStore.install()
    // AndroidViewModelFactory keeps the first Application it is given in a static, so a later test's
    // AppModel would get an earlier test's application and settings: forget it.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // FileProvider keeps each authority's roots (the cache dir of the test that shared first) in a static too.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("api_base_url", baseUrl).commit()
}

/**
 * The API stand-in on a free port, with the app prepared ([prepareApp]) to use it. Put it outside
 * the compose rule so the setting is written before MainActivity starts:
 * `@get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)`.
 */
class StandIn : ExternalResource() {
    lateinit var server: ApiServer
    val state get() = server.state

    override fun before() {
        server = ApiServer(0).start()
        prepareApp(server.url)
    }

    override fun after() = server.close()
}

/** Waits (network calls run off the main thread) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the sign-in screen as [email], with the code the stand-in "emailed". */
fun ComposeTestRule.signIn(standIn: StandIn, email: String) {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Send code").performClick()
    waitForText("Check your email")
    onNodeWithText("Code").performTextInput(standIn.state.lastCode(email)!!)
}

/**
 * Waits for the biometric prompt. androidx may post it a moment later on the main looper, whose
 * clock moves only when a test moves it, so each check lets the looper's clock run on a little.
 */
fun ComposeTestRule.waitForPrompt() = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    ShadowBiometricPrompt.getCurrentPrompt() != null
}
