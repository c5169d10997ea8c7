/*
 * Covers the Today, Clients and Me tabs, with the admin signed in before each test. Each test
 * picks a tab through the selectable navigation items, then checks the content the StandIn server
 * supplies, and in places changes the server state and checks that the screen follows. The Today
 * test adds a meeting under the state lock and advances the compose clock so the app's meeting
 * poll can pick it up.
 */
package com.qualerex.team.ui.team

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.qualerex.team.MainActivity
import com.qualerex.team.StandIn
import com.qualerex.team.api.Meeting
import com.qualerex.team.api.MeetingPerson
import com.qualerex.team.signIn
import com.qualerex.team.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The team tabs Today, Clients and Me, signed in as the admin, from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TeamAppTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The StandIn rule wraps the activity rule, so the server exists before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before fun signIn() {
        compose.signIn(standIn, "maria@briarfield.example")
        // The Referrals label marks the end of sign-in, so each test starts from the signed-in tab
        // bar.
        compose.waitForText("Referrals")
    }

    /**
     * Several selectable nodes can carry a title, so the last matching one is clicked.
     */
    private fun tab(title: String) = compose.onAllNodes(hasText(title) and isSelectable()).onLast().performClick()
    /**
     * True when exactly one node has the name and a Join button below it for join, or when none
     * does for not join.
     */
    private fun row(name: String, join: Boolean) =
        compose.onAllNodes(hasText(name) and hasAnyDescendant(hasText("Join"))).fetchSemanticsNodes().size == (if (join) 1 else 0)

    @Test fun `today greets, lists meetings and calls, offers Join only inside a video call window and polls meetings`() {
        tab("Today")
        compose.waitForText("Hello, Maria")
        compose.waitForText("Upcoming calls \u00b7 4")
        compose.onNodeWithText("Weekly advisers").assertExists()
        // Of the four calls, only the first is inside its video-call window and offers Join.
        assertEquals(listOf(true, false, false, false), listOf("Harriet Cole", "Joanne Wu", "Peter Hall", "Olivia Grant").map { row(it, true) })
        compose.onNodeWithText("Pending").assertExists()
        assertTrue(compose.onAllNodesWithText("Ana Costa", substring = true).fetchSemanticsNodes().isNotEmpty()) // the adviser, for an admin

        val state = standIn.state
        synchronized(state) {
            // The meeting is added straight to the server state under the lock; the app only
            // learns of it by polling.
            state.meetings += Meeting("mt_new", "Budget check", "st-adviser", state.at(-1), state.at(30), null, state.at(-1),
                MeetingPerson("st-adviser", "Tom Reed"), listOf(MeetingPerson("st-admin", "Maria Santos")), status = "open")
        }
        // Advancing the compose clock by a minute lets the timed meeting poll run.
        compose.mainClock.advanceTimeBy(60_000)
        compose.waitForText("Budget check")
    }

    @Test fun `clients are grouped by stage and searched, a stage move is saved and shown`() {
        tab("Clients")
        compose.waitForText("Discovery held \u00b7 1")
        compose.onNodeWithText("Client \u00b7 1").assertExists()
        // The search is typed in capitals yet must still find the client, so matching ignores
        // case.
        compose.onNodeWithText("Search").performTextInput("JOANNE")
        compose.waitForText("Joanne Wu")
        compose.onNodeWithText("Harriet Cole").assertDoesNotExist()
        compose.onNodeWithText("Search").performTextClearance()
        compose.onNodeWithText("Search").performTextInput("zzz")
        // A query that matches no one shows the empty message quoting it.
        compose.onNodeWithText("No one matches \u201czzz\u201d.").assertExists()
        compose.onNodeWithText("Search").performTextClearance()

        compose.onNodeWithText("Peter Hall").performClick()
        compose.waitForText("peter.hall@mail.example")
        listOf("United States", "Ana Costa", "Website", "Acme Worldwide", "Discovery held").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Move to another stage").performClick()
        compose.onNodeWithText("Client").performClick()
        // The stage change must reach the server state as "client".
        compose.waitUntil(30_000) { synchronized(standIn.state) { standIn.state.contacts.first { it.name == "Peter Hall" }.stage } == "client" }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Discovery held").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Client").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // Moving one contact into the Client stage raises that group's count from 1 to 2.
        compose.waitForText("Client \u00b7 2")
    }

    @Test fun `me shows who is signed in and marks notifications read`() {
        tab("Me")
        compose.waitForText("Maria Santos")
        compose.onNodeWithText("Admin \u00b7 Acme Holdings").assertExists()
        compose.onNodeWithText("maria@briarfield.example").assertExists()
        compose.waitForText("Compliance review")
        // Two notifications start unread, each labelled "New".
        assertEquals(2, compose.onAllNodesWithText("New").fetchSemanticsNodes().size)
        compose.onNodeWithText("Mark all as read").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("New").fetchSemanticsNodes().isEmpty() }
        // Once everything is read the button disappears.
        compose.onNodeWithText("Mark all as read").assertDoesNotExist()
    }
}
