/*
 * Drives the partner app from MainActivity while checking each action against standIn.state, which
 * state() reads and changes under its lock. Tests sign in by token with the second step already
 * verified, move between tabs and screens, and wait up to 20 s for text or for server fields to
 * change. Steps that leave the app (shares, document picks, viewers) are checked through the
 * shadow activity's recorded intents and the files written under cacheDir/shared. Dialogs with
 * filled fields are driven inside stillClock, with pumpUntil, typeInto, press and windowNode
 * standing in for the usual Compose waits.
 */
package com.qualerex.team.ui.partner

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.qualerex.team.AppModel
import com.qualerex.team.MainActivity
import com.qualerex.team.StandIn
import com.qualerex.team.enabled
import com.qualerex.team.press
import com.qualerex.team.pumpUntil
import com.qualerex.team.typeInto
import com.qualerex.team.windowNode
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.State

/** The partner app's jobs, as a signed-in partner (second step done) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PartnerAppTest {
    private val standIn = StandIn()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * Reads the partner record afresh under the lock on each use; first throws if no partner with
     * that id exists.
     */
    private val co get() = state { partners.first { it.id == "pc_northwind" } }

    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(20_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches substrings, so longer lines such as the links count can be found by part of their
     * text.
     */
    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /**
     * Waits for an exact-text node and then clicks the first one; tapNow clicks at once, for use
     * inside stillClock where waiting for idle does not work.
     */
    private fun click(text: String) {
        waitFor(hasText(text))
        rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapNow(text: String) = rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)


    /** A dialog holding a filled text field never lets Compose settle under Robolectric: the clock is held while one is open. */
    private fun stillClock(block: () -> Unit) {
        // The finally block turns auto-advance back on even if the block fails, so later steps are
        // not left with a stopped clock.
        rule.mainClock.autoAdvance = false
        try { block() } finally { rule.mainClock.autoAdvance = true }
    }

    /**
     * Only selectable nodes count, so a tab is not confused with a heading that has the same text.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and isSelectable()).performClick()

    /**
     * Runs read with State as the receiver while holding the state's lock, and returns its result.
     */
    private fun <T> state(read: State.() -> T): T = synchronized(standIn.state) { standIn.state.read() }

    /** Signs in as Sam Fox of Northwind, whose second step is set up, and waits for the partner home. */
    private fun signIn() {
        // Marking the token as verified lets the partner app open without the authenticator step.
        state { tokens["t_sam"] = "pt_ok"; verified += "t_sam" }
        rule.runOnUiThread { ViewModelProvider(rule.activity)[AppModel::class.java].signedIn("t_sam", false) }
        waitFor("Your introductions")
    }

    /** The chooser the app started last, and the intent it offers. */
    private fun chosen(): Intent {
        val activity = shadowOf(rule.activity)
        rule.waitUntil(20_000) { activity.peekNextStartedActivity() != null }
        // nextStartedActivity removes the chooser from the queue, so the next chosen() call waits
        // for a new one.
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * Reads the whole file the app wrote under cacheDir/shared for sharing.
     */
    private fun shared(name: String) = File(rule.activity.cacheDir, "shared/$name").readBytes()

    /** Opens the case of Grace Kim's referral that is ready to invoice, from the list of shares. */
    private fun openCase() {
        // The case is found by the client name of referral rf_3 and tapped without waiting, since
        // callers run inside stillClock.
        tapNow(state { referrals }.first { it.id == "rf_3" }.client)
        rule.pumpUntil()
    }

    /** Fills in the add-member dialog and invites; Invite needs a name and an email with an "@". */
    private fun invite(name: String, email: String) = stillClock {
        tapNow("Add a team member")
        rule.pumpUntil { windowNode("Invite") != null }
        typeInto("Name", name)
        typeInto("Email", email)
        rule.pumpUntil { enabled("Invite") }
        // Swapping the "@" for " at " (e.g. "ada at northwind.example") must disable Invite before
        // the real address is typed again.
        typeInto("Email", email.replace("@", " at "))
        rule.pumpUntil()
        assertFalse(enabled("Invite"))
        typeInto("Email", email)
        rule.pumpUntil { enabled("Invite") }
        press("Invite")
        // The dialog is taken as closed once its explanatory line no longer shows.
        rule.pumpUntil { windowNode("We email them how to sign in.") == null }
    }

    private fun shares() {
        tab("Account")
        click("Your shares")
    }

    @Test
    fun everyTabOpensWithSeededData() {
        signIn()
        waitFor("Introduced")
        waitFor("Northwind Advisers")
        tab("Referrals")
        // The Referrals tab must list rf_1 by its client's name.
        waitFor(state { referrals }.first { it.id == "rf_1" }.client)
        tab("Introduce")
        waitFor("Acme Holdings · Portugal")
        tab("Links")
        waitFor("Partner ID NW7Q2")
        waitFor("clicks on your links this month")
        tab("Account")
        waitFor("Weekly summary")
        waitFor("NW7Q2")
    }

    @Test
    fun referralOpensFromHomeAndFromTheList() {
        signIn()
        val client = state { referrals }.first { it.id == "rf_2" }.client
        waitFor(client)
        // The same referral is opened first from the home screen and, after Back, from the In
        // progress list.
        click(client)
        waitFor("Where it stands")
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("In progress")
        click(client)
        waitFor("Where it stands")
        waitFor("Application sent")
    }

    @Test
    fun introductionIsRefusedWithoutConsentOrNameThenSentAndListed() {
        signIn()
        tab("Introduce")
        waitFor("Full name")
        rule.onNodeWithText("Full name").performTextInput("Nora Quinn")
        rule.onNodeWithText("Email address").performTextInput("nora@example.com")
        // The button is named after the client and stays disabled until the first toggle, the
        // consent, is turned on.
        rule.onNodeWithText("Introduce Nora").performScrollTo().assertIsNotEnabled()
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        rule.onNodeWithText("Introduce Nora").performScrollTo().assertIsEnabled()
        rule.onNodeWithText("Full name").performTextReplacement(" ")
        // A name of only spaces counts as empty: the label falls back to "Introduce the client"
        // and the button is disabled again.
        rule.onNodeWithText("Introduce the client").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Full name").performTextReplacement("Nora Quinn")
        click("Introduce Nora")
        // The server must hold a referral for this client attached to this partner company.
        rule.waitUntil(20_000) { state { referrals }.any { it.client == "Nora Quinn" && it.partner?.id == co.id } }
        waitFor("Nora Quinn is introduced")
        tab("Referrals")
        waitFor("Nora Quinn")
    }

    @Test
    fun officeQrShowsAndShares() {
        signIn()
        tab("Links")
        waitFor("QR code")
        click("QR code")
        waitFor(hasContentDescription("QR code for Acme Holdings"))
        click("Save image")
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, which shows that a real image was
        // written.
        assertTrue(shared("qualerex-qr-assets.png").copyOfRange(1, 4).decodeToString() == "PNG")
    }

    @Test
    fun termsAcceptanceAndWeeklySwitchHoldAfterReload() {
        // Clearing both terms fields makes the home screen ask for acceptance.
        state { co.termsAccepted = null; co.termsAcceptedAt = null }
        signIn()
        waitFor("Accept the introducer terms")
        click("Read and accept")
        click("أقبل الشروط")
        // Acceptance must store the current terms version before the prompt goes away.
        rule.waitUntil(20_000) { co.termsAccepted == state { termsVersion } }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Accept the introducer terms").fetchSemanticsNodes().isEmpty() }

        tab("Account")
        waitFor("Version ${state { termsVersion }}")
        // The weekly summary switch starts on; one click turns it off on the server and in
        // AppModel's partner.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        // the switch's save ends by reloading the partner; leaving the tab sooner would cancel it
        rule.waitUntil(20_000) { !co.weeklySummary && ViewModelProvider(rule.activity)[AppModel::class.java].partner?.weeklySummary == false }
        tab("Home")
        waitFor("Your introductions")
        tab("Account")
        waitFor("Version ${state { termsVersion }}")
        // After leaving the tab and coming back, the switch must still be off.
        waitFor(isToggleable() and isOff())
    }

    @Test
    fun statementExports() {
        signIn()
        tab("Account")
        click("Your shares")
        waitFor("Statements")
        click("CSV")
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        // The file is named after the current year and begins with the quoted CSV header.
        assertTrue(shared("northwind-statement-${LocalDate.now().year}.csv").decodeToString().startsWith("\"Client\",\"Product\""))
    }

    @Test
    fun selfBillingIsApproved() {
        signIn()
        shares()
        waitFor("Ready to invoice")
        stillClock {
            openCase()
            tapNow("Approve it")
            // Approval is done when the server's money record cs_1 holds an invoice marked
            // self-billed.
            rule.waitUntil(20_000) { state { money["cs_1"] }?.invoice?.selfBilled == true }
            rule.pumpUntil()
        }
        waitFor("Invoiced")
    }

    @Test
    fun paymentDetailsSave() {
        signIn()
        tab("Account")
        click("Payment details")
        waitFor("1 Harbour Street, Lisbon")
        // The saved bank number is shown only by its ending; the field is left alone, so the test
        // only checks the other fields.
        waitFor("Bank: saved, ending 0154. Type to replace")
        rule.onNodeWithText("1 Harbour Street, Lisbon").performTextReplacement("2 Quay Road, Porto")
        click("Save")
        rule.waitUntil(20_000) { co.address == "2 Quay Road, Porto" }
        waitFor("✓ Saved")
        // The tax id is not edited, so saving must leave it as it was.
        assertEquals("PT509999999", co.taxId)
    }

    @Test
    fun invoiceIsSentAndItsPdfOpens() {
        signIn()
        shares()
        waitFor("Ready to invoice")
        val pdf = "%PDF-1.4 invoice NW-7".toByteArray()
        stillClock {
            openCase()
            rule.pumpUntil { windowNode("Invoice number") != null }
            typeInto("Invoice number", "NW-7")
            rule.pumpUntil { enabled("Choose the PDF and send") } // today's date is filled in
            // A date not in yyyy-mm-dd form, such as 7.5.2026, must disable sending.
            typeInto("Invoice date (yyyy-mm-dd)", "7.5.2026")
            rule.pumpUntil()
            assertFalse(enabled("Choose the PDF and send"))
            typeInto("Invoice date (yyyy-mm-dd)", "2026-05-07")
            rule.pumpUntil { enabled("Choose the PDF and send") }
            press("Choose the PDF and send")
            val activity = shadowOf(rule.activity)
            rule.pumpUntil { activity.peekNextStartedActivityForResult() != null }
            val picker = activity.nextStartedActivityForResult.intent
            // The picker is removed from the queue so that chosen() later finds only the viewer's
            // chooser.
            activity.clearNextStartedActivities()
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            assertEquals(listOf("application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            val file = File(rule.activity.cacheDir, "shared/picked.pdf").apply { parentFile!!.mkdirs(); writeBytes(pdf) }
            // The picked file is returned as a content URI through the app's FileProvider
            // authority, as a document picker would return it.
            activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(rule.activity, "com.qualerex.team.files", file)))
            rule.pumpUntil { windowNode("Invoice number") == null }
        }
        val sent = state { money["cs_1"]!! }
        // The server must store the typed number and date and the exact PDF bytes.
        assertEquals("NW-7" to "2026-05-07", sent.invoice!!.number to sent.invoice!!.date)
        assertArrayEquals(pdf, sent.pdf)
        waitFor("Invoiced")
        openCase()
        click("Download the invoice PDF")
        val view = chosen()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // Downloading writes the PDF as shared/NW-7.pdf, named after the invoice number, and
        // offers it to a viewer through the FileProvider URI.
        assertEquals("content://com.qualerex.team.files/shared/NW-7.pdf", view.data.toString())
        assertArrayEquals(pdf, shared("NW-7.pdf"))
    }

    @Test
    fun teamMemberIsAddedPausedAndResumed() {
        signIn()
        tab("Account")
        click("Team")
        waitFor("Kim Bell")
        invite("Ada Lowe", "ada@northwind.example")
        val ada = { state { co.team.firstOrNull { it.email == "ada@northwind.example" } } }
        rule.waitUntil(20_000) { ada()?.name == "Ada Lowe" && ada()!!.active }
        waitFor("Ada Lowe")
        // The last Pause is used because the new member is expected to be listed after the
        // existing ones.
        rule.onAllNodesWithText("Pause").onLast().performClick()
        rule.waitUntil(20_000) { !ada()!!.active }
        click("Resume")
        rule.waitUntil(20_000) { ada()!!.active }
        // Inviting the same email again must be refused with a message and must not add a second
        // entry.
        invite("Ada Again", "ada@northwind.example")
        waitFor("This person is already on your team.")
        assertEquals(1, state { co.team.count { it.email == "ada@northwind.example" } })
    }
}
