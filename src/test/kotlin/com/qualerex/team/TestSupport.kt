package com.qualerex.team

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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

/*
 * A dialog holding a text field never lets Compose idle under Robolectric (shared/notes/dialogs.md):
 * with the clock held, its nodes are read straight from the window roots and acted on directly.
 */

/** Every semantics node of every window, the latest window (a dialog) first. */
fun windowNodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
    fun owners(v: View): List<ViewRootForTest> =
        listOfNotNull(v as? ViewRootForTest) + (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { owners(g.getChildAt(it)) } }.orEmpty()
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return roots.reversed().flatMap { owners(it as View) }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** The node showing [text], if any window shows it. */
fun windowNode(text: String) = windowNodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

/** The node showing [text] or its nearest parent that holds [key]. */
private fun near(text: String, key: SemanticsPropertyKey<*>) =
    generateSequence(windowNode(text) ?: error("\"$text\" is not shown")) { it.parent }.first { key in it.config }

/** Types [value] into the field labelled [label]. */
fun typeInto(label: String, value: String) { near(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }

/** Clicks the control showing [text]. */
fun press(text: String) { near(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!() }

/** Whether the control showing [text] is enabled. */
fun enabled(text: String) = SemanticsProperties.Disabled !in near(text, SemanticsActions.OnClick).config

/**
 * With the clock held, moves things on by hand until [done] holds (network calls run off the main thread):
 * state changes are announced to Compose (as its idling check would), then the main looper and frames run.
 */
fun ComposeTestRule.pumpUntil(timeout: Long = 20_000, done: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
        repeat(5) { Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle(); mainClock.advanceTimeByFrame() }
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out; shown: " + windowNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) } }
        Thread.sleep(20)
    }
}
