/*
 * Checks the message overlay driven by services.userMessageService. The latest show replaces the
 * message on screen, an action or Close clears currentMessage, and the overlay appears over both
 * the camera and settings screens. A countdown ring, found as a progress indicator beside Close,
 * appears only for messages that dismiss themselves, and the second test times that dismissal
 * against the seconds given or derived from the text.
 */
package com.fendaro.photographer.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.services.DismissStrategy
import com.fendaro.photographer.services.DisplayableAction
import com.fendaro.photographer.services.UserMessage
import com.fendaro.photographer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UserMessageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val messages get() = services.userMessageService
    /**
     * Matches a node with a progress range and a sibling reading "Close"; a message with no
     * dismiss strategy shows no such ring.
     */
    private val ring = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo) and hasAnySibling(hasText("Close"))

    @Test
    fun messageShowsOverScreensAndIsClosedOrActedOn() {
        compose.launchCamera().use {
            // Counts how often an Undo action runs, so a double run or a run from a replaced
            // message shows up.
            var undone = 0
            messages.show(UserMessage(id = "deleted", title = "Deleted", text = "Photo deleted",
                actions = listOf(DisplayableAction("Undo") { undone++ })))
            compose.onNodeWithText("Deleted").assertIsDisplayed()
            compose.onNodeWithText("Photo deleted").assertIsDisplayed()
            compose.onNode(ring).assertDoesNotExist()

            // Of the two messages shown next, only the last stays on screen.
            messages.show(UserMessage(id = "other", text = "Another message"))
            messages.show(UserMessage(id = "deleted", title = "Deleted", text = "2 photos deleted",
                actions = listOf(DisplayableAction("Undo") { undone++ })))
            compose.onNodeWithText("Another message").assertDoesNotExist()
            compose.onNodeWithText("Photo deleted").assertDoesNotExist()
            compose.onNodeWithText("2 photos deleted").assertIsDisplayed()

            // Undo runs its action once and also clears the message.
            compose.onNodeWithText("Undo").performClick()
            assertEquals(1, undone)
            compose.onNodeWithText("2 photos deleted").assertDoesNotExist()
            assertNull(messages.currentMessage.value)

            compose.onNodeWithContentDescription("Settings").performClick()
            compose.waitFor { services.navigationService.currentDestination.value == "settings" }
            // A message without id or title still shows over the settings screen and closes with
            // Close.
            messages.show(UserMessage(text = "Over settings"))
            compose.onNodeWithText("Over settings").assertIsDisplayed()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Over settings").assertDoesNotExist()
            assertNull(messages.currentMessage.value)
        }
    }

    @Test
    fun autoDismissingMessageCountsDownAndGoesAway() {
        compose.launchCamera().use {
            // Given seconds, then none: four words give the shortest time by words, 3 seconds.
            for ((strategy, seconds) in listOf(DismissStrategy.Auto(1) to 1, DismissStrategy.Auto() to 3)) {
                var autoDismissed = 0
                messages.show(UserMessage(text = "Saved to the gallery", dismissStrategy = strategy,
                    onAutoDismiss = { autoDismissed++ }))
                val shownAt = System.currentTimeMillis()
                compose.onNodeWithText("Saved to the gallery").assertIsDisplayed()
                compose.onNode(ring).assertExists()
                // The wait limit is the expected time plus 3 s: 4000 ms for Auto(1) and 6000 ms
                // for the default.
                compose.waitFor(seconds * 1000L + 3000) { messages.currentMessage.value == null }
                val after = System.currentTimeMillis() - shownAt
                // For 3 s the message must go between 2900 ms and 4500 ms after it was shown.
                assertTrue("gone after $after ms", after in seconds * 1000L - 100..seconds * 1000L + 1500)
                compose.onNodeWithText("Saved to the gallery").assertDoesNotExist()
                // onAutoDismiss runs exactly once per auto-dismissed message.
                assertEquals(1, autoDismissed)
            }
        }
    }
}
