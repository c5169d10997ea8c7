/*
 * Exercises the Referrals tab against the StandIn server, signed in as an adviser or as the admin.
 * Each test signs in with the emailed code, opens a referral or sign-up row, acts through the UI
 * and then checks both the server state and the screen. Most tests then pull to refresh and check
 * again, so what they see comes from the server and not only from local UI state. Any read of the
 * shared state is done inside synchronized(state), the lock the server's handlers also use. The
 * spinner and reload helpers let tests wait out loads before asserting.
 */
package com.qualerex.team.ui.team

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.qualerex.team.MainActivity
import com.qualerex.team.StandIn
import com.qualerex.team.ui.day
import com.qualerex.team.ui.today
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ApiServer
import stubs.server.lastCode

/** The Referrals tab as an adviser (Ana Costa, who has rf_1…rf_4) or the admin uses it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ReferralsScreenTest {
    private val standIn = StandIn()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The StandIn rule is outermost, so the server exists before the activity launches and
     * outlives it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val state get() = standIn.state

    /**
     * Checks the tree once, without waiting; the waitFor and waitGone helpers poll it for up to 30
     * seconds.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) { shows(text, substring) }

    private fun waitGone(text: String) = rule.waitUntil(30_000) { !shows(text) }

    /**
     * Needs exactly one node that has both the text and a click action; labels that are not
     * clickable are ignored.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Matches indeterminate progress indicators, which is how a pending load shows.
     */
    private val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    private fun spinning() = rule.onAllNodes(spinner).fetchSemanticsNodes().isNotEmpty()

    /** Pull to refresh. */
    private fun reload() {
        // A downward swipe on the scrollable list triggers pull-to-refresh; waitForIdle lets the
        // resulting recomposition settle.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitForIdle()
    }

    /** Signs in with the emailed code; [open] then runs to open the Referrals tab. */
    private fun signIn(email: String, open: () -> Unit = { click("Referrals") }) {
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(email)
        click("Send code")
        // Waits for the code to exist in the server state before reading it, so the !! below
        // cannot fail on a code that was not yet recorded.
        rule.waitUntil(30_000) { synchronized(state) { state.lastCode(email) } != null }
        waitFor("Check your email")
        rule.onNode(hasSetTextAction()).performTextInput(synchronized(state) { state.lastCode(email)!! })
        // The Referrals tab being clickable marks the end of sign-in; open runs only after that.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Referrals") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        open()
    }

    private fun adviser() = signIn("ana@briarfield.example")

    /**
     * first throws if no referral has the id, so a wrong id fails the test at once.
     */
    private fun referral(id: String) = synchronized(state) { state.referrals.first { it.id == id } }

    private fun cases(id: String) = synchronized(state) { state.cases.filter { it.referralId == id } }

    /** Opens a referral's page from the list and waits for its cases. */
    private fun open(id: String) {
        // Rows are found by the referral's client name as recorded in the server state.
        val client = referral(id).client
        waitFor(client)
        rule.onNode(hasText(client) and hasClickAction()).performClick()
        waitFor("Move to another stage")
        // The detail page loads its cases after it appears; waiting out the spinner keeps case
        // assertions from running on a half-loaded page.
        rule.waitUntil(30_000) { !spinning() }
    }

    @Test
    fun loadedShowsSpinnerValueProblemAndReload() {
        val first = referral("rf_1").client
        // Passes an empty open, so the test clicks the tab itself while holding the lock.
        signIn("ana@briarfield.example") {}
        // While the stand-in is held, the list's load waits: the spinner shows.
        synchronized(state) {
            // Holding the state lock keeps the server from answering the list request, so the
            // spinner stays up and no rows can appear yet.
            click("Referrals")
            rule.waitUntil(30_000) { spinning() }
            assertTrue(!shows(first))
        }
        waitFor(first)
        rule.waitUntil(30_000) { !spinning() }

        // The server goes away: a reload shows the problem and keeps the list.
        val port = standIn.server.port
        // Closing the server makes the next refresh fail; the port is kept so a new server can
        // take its place.
        standIn.server.close()
        reload()
        waitFor("Could not reach Briarfield", substring = true)
        // The failed refresh leaves the earlier list on screen next to the error.
        assertTrue(shows(first))

        // Back again: a reload clears the problem.
        standIn.server = ApiServer(port, state).start()
        reload()
        rule.waitUntil(30_000) { !shows("Could not reach Briarfield", substring = true) }
        assertTrue(shows(first))
    }

    @Test
    fun listShowsTheAdvisersReferralsWithReviewMarked() {
        adviser()
        // A referral counts as the adviser's if it is addressed to st-adviser2 or advised by
        // st-adviser2.
        val mine = synchronized(state) { state.referrals.filter { it.to?.id == "st-adviser2" || it.adviser?.id == "st-adviser2" } }
        mine.forEach { waitFor(it.client) }
        assertEquals(4, mine.size)
        // rf_5 belongs to someone else and must not be listed.
        assertTrue(!shows(referral("rf_5").client))
        // Each referral waiting for review carries one "Review" label, so the two counts must
        // agree.
        assertEquals(mine.count { it.waitingReview }, rule.onAllNodesWithText("Review").fetchSemanticsNodes().size)
        // The header shows the number of listed referrals after a middle dot.
        assertTrue(shows("Referrals · 4"))
    }

    @Test
    fun stageMoveShowsAndHolds() {
        adviser()
        open("rf_1")
        click("Move to another stage")
        rule.onNodeWithText("Fact find").performClick()
        // The "Fact find" menu entry is stored as the stage value "fact_find".
        rule.waitUntil(30_000) { referral("rf_1").stage == "fact_find" }
        waitFor("Fact find")
        reload()
        waitFor("Fact find")
    }

    @Test
    fun notProceedingWithAReason() {
        adviser()
        open("rf_1")
        click("Not proceeding")
        // The reason dialog has one text field, so the sole text-input node is the reason.
        rule.onNode(hasSetTextAction()).performTextInput("Moved abroad")
        click("Save")
        rule.waitUntil(30_000) { referral("rf_1").stage == "not_proceeding" }
        assertEquals("Moved abroad", referral("rf_1").closeReason)
        waitFor("Moved abroad")
        reload()
        waitFor("Moved abroad")
        // After reload the referral shows both its stage label and its saved reason.
        assertTrue(shows("Not proceeding"))
    }

    @Test
    fun reviewApprovalClearsTheReview() {
        adviser()
        open("rf_4")
        waitFor("This person is already a client.")
        click("Approve")
        waitGone("This person is already a client.")
        // Approving removes the review entirely and sets the partner stage to "referral_received".
        assertEquals(null, referral("rf_4").review)
        assertEquals("referral_received", referral("rf_4").partnerStage)
        reload()
        assertTrue(!shows("This person is already a client."))
    }

    @Test
    fun addCaseWithACommaFee() {
        adviser()
        open("rf_1")
        click("Add a case")
        click("Product")
        // Picks the first product the server offers, reading the list outside the lock.
        rule.onNodeWithText(state.products[0]).performClick()
        click("Provider")
        rule.onNodeWithText(state.providers[0]).performClick()
        // The fee uses a comma as decimal separator; below it must be stored as 12.5 and shown as
        // €12.50.
        rule.onNode(hasSetTextAction()).performTextInput("12,5")
        click("Add")
        rule.waitUntil(30_000) { cases("rf_1").isNotEmpty() }
        val added = cases("rf_1").single()
        assertEquals(12.5, added.expectedFee!!.toDouble(), 0.0)
        assertEquals(state.providers[0], added.provider)
        waitFor("Expected €12.50", substring = true)
        reload()
        waitFor("Expected €12.50", substring = true)
    }

    @Test
    fun confirmCaseWithFeeAndPolicyDate() {
        adviser()
        open("rf_2")
        click("Confirm fee")
        // The actual-fee field comes filled, so its text is replaced rather than added to.
        rule.onNode(hasSetTextAction() and hasText("Actual initial fee (EUR)")).performTextReplacement("2100")
        rule.onNode(hasSetTextAction() and hasText("Policy issued (YYYY-MM-DD)")).performTextInput("2026-12-01")
        click("Confirm")
        rule.waitUntil(30_000) { cases("rf_2").single().status == "confirmed" }
        assertEquals("2026-12-01", cases("rf_2").single().policyIssuedOn)
        // 2100 is shown with a thousands separator and two decimals.
        waitFor("Fee €2,100.00", substring = true)
        reload()
        // After reload the stored ISO policy date is shown as day, short month name and year.
        waitFor("Issued 1 Dec 2026", substring = true)
    }

    @Test
    fun markDisclosedShowsToday() {
        adviser()
        open("rf_2")
        click("Mark disclosed")
        // Marking disclosed stores today's date, which the page then shows through the same day()
        // formatting.
        rule.waitUntil(30_000) { cases("rf_2").single().disclosedOn == today() }
        waitFor("Disclosed ${day(today())}", substring = true)
        reload()
        waitFor("Disclosed ${day(today())}", substring = true)
    }

    @Test
    fun removeCaseTakesItAway() {
        adviser()
        open("rf_2")
        val product = cases("rf_2").single().product
        waitFor(product)
        click("Remove case")
        rule.waitUntil(30_000) { cases("rf_2").isEmpty() }
        // Removing the only case leaves the empty-state text, and the reload confirms the server
        // holds no case either.
        waitFor("No cases yet.")
        reload()
        waitFor("No cases yet.")
        assertTrue(!shows(product))
    }

    private fun openSignUp() {
        // The admin's default open clicks Referrals, where pending partner sign-ups are listed.
        signIn("maria@briarfield.example")
        waitFor("Harbour Legal")
        click("Harbour Legal")
        // The split field being present shows the sign-up's approval form is open.
        waitFor("Share of initial commission (%)")
    }

    @Test
    fun adminApprovesASignUpWithSplitAndTwoOffices() {
        openSignUp()
        // The default split is typed with a comma decimal and must be stored as 12.5.
        rule.onNode(hasSetTextAction()).performTextReplacement("12,5")
        // Switches on the first two toggles, the office choices, which must be stored as "assets"
        // and "wealth".
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        click("Approve")
        rule.waitUntil(30_000) { synchronized(state) { state.partnerRows.first { it.id == "pc_harbour" }.status } == "active" }
        val row = synchronized(state) { state.partnerRows.first { it.id == "pc_harbour" } }
        assertEquals(listOf("assets", "wealth"), row.offices)
        assertEquals(12.5, row.defaultSplit!!.toDouble(), 0.0)
        // After approval the screen goes back to the Referrals list, and the approved sign-up no
        // longer appears there.
        waitFor("Referrals")
        rule.waitUntil(30_000) { !shows("Harbour Legal") }
    }

    @Test
    fun adminDeclinesASignUpWithANoteForTheRecord() {
        openSignUp()
        // The first Decline opens a dialog for the note; the second confirms it.
        click("Decline")
        rule.onNodeWithText("A note for the record (not sent to them)").performTextInput("Not a fit for us.")
        click("Decline")
        rule.waitUntil(30_000) { synchronized(state) { state.partnerRows.first { it.id == "pc_harbour" }.status } == "declined" }
        // The note is kept on the server under the partner's id.
        assertEquals("Not a fit for us.", synchronized(state) { state.declineNotes["pc_harbour"] })
        waitFor("Referrals")
        rule.waitUntil(30_000) { !shows("Harbour Legal") }
    }

    @Test
    fun badSplitShowsAProblem() {
        openSignUp()
        rule.onNode(hasSetTextAction()).performTextReplacement("twelve")
        rule.onAllNodes(isToggleable())[0].performClick()
        click("Approve")
        // The non-numeric split surfaces the parse exception message, whose text starts with "For
        // input string".
        waitFor("For input string", substring = true)
        // Nothing is saved: the partner stays pending and the form stays open.
        assertEquals("pending", synchronized(state) { state.partnerRows.first { it.id == "pc_harbour" }.status })
        assertTrue(shows("Harbour Legal"))
    }
}
