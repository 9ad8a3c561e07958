/*
 * Runs MainActivity under the Compose rule while a StudioStandIn server on loopback answers plan,
 * search, render and health requests. Before each test magicaldance.studio.url is set to its url,
 * and after each test the server is closed and the property cleared. Most tests reach the stage,
 * press a button that sends a request, then wait for text built from the server's answer.
 */
package com.zenretec.magicaldance

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenretec.magicaldance.stubs.StudioStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StudioServerTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    /**
     * StudioStandIn starts listening in its constructor. Its search answers are read from
     * stubs/references.json, relative to the working directory.
     */
    private val studio = StudioStandIn()

    @Before fun pointAtTheStandIn() { System.setProperty("magicaldance.studio.url", studio.url) }
    @After fun stopTheStandIn() { studio.close(); System.clearProperty("magicaldance.studio.url") }

    /**
     * Polls for up to ten seconds for any node whose text contains the given text, since replies
     * arrive asynchronously. If none appears, waitUntil fails the test with a timeout.
     */
    private fun waitForText(text: String) = screen.waitUntil(10_000) { screen.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun search(query: String) {
        // Clearing first keeps a second search from appending to the earlier query.
        screen.onNodeWithText("Song or dance style").performTextClearance()
        screen.onNodeWithText("Song or dance style").performTextInput(query)
        screen.click("Search")
    }

    @Test fun personalizedPlanDrivesTheRehearsalsMovements() {
        screen.toStage()
        screen.click("Personalize rehearsal choreography")
        // The title follows StudioStandIn.plan's pattern "<trackId> flow: <phrases> phrases at
        // <bpm> bpm", here three phrases at 88 bpm.
        waitForText("Original studio choreography ready: moonlit flow: 3 phrases at 88 bpm")
        screen.startRehearsal()
        screen.onNodeWithContentDescription("Aanya in Lehenga choli: sway").assertExists()
        // The phrases carry sway, step-touch and turn in that order. The test checks one movement
        // after each five-second step of the Compose test clock.
        screen.mainClock.advanceTimeBy(5_000)
        screen.onNodeWithContentDescription("Aanya in Lehenga choli: step-touch").assertExists()
        screen.mainClock.advanceTimeBy(5_000)
        screen.onNodeWithContentDescription("Aanya in Lehenga choli: turn").assertExists()
    }

    @Test fun referenceSearchListsMatchesOpensYouTubeAndReportsNoMatch() {
        screen.toStage()
        search("rhythm room")
        waitForText("Step-touch and arm-wave basics in 10 minutes")
        screen.onNodeWithText("Easy Bollywood wedding dance for beginners").assertExists()
        screen.click("Open YouTube")
        // Robolectric records the intent the activity started. Open YouTube is expected to send
        // ACTION_VIEW with the typed query as search_query.
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("rhythm room", opened.data!!.getQueryParameter("search_query"))
        search("zumba")
        // The test expects nothing to match "zumba" and the earlier results to be cleared from the
        // list.
        waitForText("No matching results found.")
        screen.onNodeWithText("Rhythm Room Tutorials").assertDoesNotExist()
    }

    @Test fun referenceStepsBlockCreatingAndReviewing() {
        screen.toStage()
        search("sangeet")
        waitForText("Sangeet group dance: turns and spins")
        screen.click("Use its steps as reference")
        screen.onNodeWithText("Create magical dance").assertIsNotEnabled()
        screen.onNodeWithText("Review practice clip first").assertIsNotEnabled()
        screen.click("Clear step reference")
        screen.onNodeWithText("Create magical dance").assertIsEnabled()
    }

    @Test fun createShowsTheStudiosReplyOrTheBetaNoticeWhenUnreachable() {
        screen.toStage()
        screen.click("Create magical dance")
        waitForText("Your request was received. Realistic rendering is not yet available in this beta.")
        screen.click("Review practice clip first")
        // ServerSocket(0).use takes a free port and releases it at once. Nothing listens there, so
        // the realistic create request cannot connect.
        System.setProperty("magicaldance.studio.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        screen.click("✦  Create realistic dance")
        waitForText("Realistic video generation is not connected in this beta yet.")
    }

    @Test fun healthReturnsTheStudiosStatus() {
        assertEquals("ok", runBlocking { StudioApi.health() }.getString("status"))
    }
}
