/*
 * Runs first launch and the settings screen through MainActivity, checking the destinations that
 * services.navigationService reports, the permission requests Robolectric's activity shadow
 * records, and the intents the screens start. The first test launches the activity twice in a row,
 * so the second launch sees what the first stored. Two extension helpers take the next started
 * intent and unwrap chooser intents.
 */
package com.fendaro.photographer.screens

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.app
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.waitFor
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidJUnit4::class)
class OnboardingSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reads the navigation service's current route, compared against names such as "camera" and
     * "settings".
     */
    private fun destination() = services.navigationService.currentDestination.value

    /**
     * No permission is requested during onboarding; finishing it stores a timestamp, opens the
     * camera and only then asks for the camera permission.
     */
    @Test
    fun onboardingFinishStoresTimeOpensCameraAndAsksForCamera() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Shutter").performClick()
            compose.onNodeWithText("Take Photos").assertIsDisplayed()
            compose.onNodeWithText("Capture High").assertIsNotDisplayed()
            compose.onNodeWithText("Photographer takes", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Use Photographer", substring = true).assertIsDisplayed()
            // Before Finish no permission request has been recorded.
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }

            compose.onNodeWithText("Finish").performClick()
            compose.waitFor { destination() == "camera" }
            compose.waitForIdle()
            assertNotNull(services.preferencesService.timestampOnboardingFinished.value)
            scenario.onActivity {
                // Exactly one permission, CAMERA, is in the request made after Finish.
                assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
                // Back from the camera leaves the app instead of returning to onboarding.
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
        // With onboarding finished, a fresh launch goes straight to the camera and no onboarding
        // text exists.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").assertExists()
            compose.onNodeWithText("Capture High").assertDoesNotExist()
            assertEquals("camera", destination())
        }
    }

    @Test
    fun settingsFromCameraMenu() {
        compose.launchCamera().use { scenario ->
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.waitFor { destination() == "settings" }

            // The switch starts on, so one tap turns it off and stores false.
            compose.onNodeWithText("Mirror selfies").performClick()
            compose.onNodeWithText("Mirror selfies").assertIsOff()
            assertFalse(services.preferencesService.shouldMirrorSelfies.value)

            val log = File(app.filesDir, "app.log")
            // A missing log file counts as zero entries through orEmpty.
            fun feedbacks() = log.takeIf { it.exists() }?.readLines().orEmpty().count { "Record feedback" in it }
            val feedbacksBefore = feedbacks()
            compose.onNodeWithText("Contact Photographer").performClick()
            // The email is sent through a chooser, and the mailto: selector limits the choice to
            // mail apps.
            val email = scenario.nextStarted().chosen()
            assertEquals(listOf("support@app.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
            assertEquals("mailto:", email.selector!!.dataString)
            val id = services.preferencesService.uniqueIdentifier.value
            assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains(id))
            assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Id: $id"))
            // The feedback entry is logged about 2 s after the tap: nothing at 1900 ms of looper
            // time, one entry by 2100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
            assertEquals(feedbacksBefore, feedbacks())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals(feedbacksBefore + 1, feedbacks())

            // Item 0 of the Social Media dialog opens the Instagram URL and item 1 the TikTok URL,
            // each as an ACTION_VIEW intent.
            for ((item, url) in listOf(0 to services.configurations.instagramURL, 1 to services.configurations.tiktokURL)) {
                compose.onNodeWithText("Social Media").performClick()
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
                val page = scenario.nextStarted()
                assertEquals(Intent.ACTION_VIEW to url, page.action to page.dataString)
            }
            compose.onNodeWithText("Social Media").performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            // The negative button closes the dialog without starting any activity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }

            compose.onNodeWithText("Share this app").performClick()
            val share = scenario.nextStarted().chosen()
            // The shared text ends with the product URL, so a link can follow any leading text.
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(services.configurations.productURL))

            compose.onNodeWithText("Photographer").assertIsDisplayed()
            compose.onNodeWithText("v1.9").assertIsDisplayed()

            // "New Photo" returns from settings to the camera.
            compose.onNodeWithContentDescription("New Photo").performClick()
            compose.waitFor { destination() == "camera" }
        }
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees the next
     * one; the !! fails the test when nothing was started.
     */
    private fun ActivityScenario<MainActivity>.nextStarted(): Intent {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    /**
     * Fails unless the intent is a chooser, then returns the intent it wraps under EXTRA_INTENT,
     * read through the untyped overload.
     */
    private fun Intent.chosen(): Intent {
        assertEquals(Intent.ACTION_CHOOSER, action)
        @Suppress("DEPRECATION")
        return getParcelableExtra(Intent.EXTRA_INTENT)!!
    }
}
