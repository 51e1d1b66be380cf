/*
 * Checks where MainActivity lands on start by comparing the navigation service's current
 * destination string: a plain launch opens onboarding, and a launch after launchCamera's setup
 * opens the camera.
 */
package com.fendaro.photographer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun freshInstallOpensOnboarding() {
        // Nothing marks onboarding as finished here, so the onboarding text "Capture High" must be
        // on screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Capture High").assertIsDisplayed()
            assertEquals("onboarding", services.navigationService.currentDestination.value)
        }
    }

    @Test
    fun launchAfterOnboardingOpensCamera() {
        // launchCamera has already waited for the preview, so the destination is read at once.
        compose.launchCamera().use {
            assertEquals("camera", services.navigationService.currentDestination.value)
        }
    }
}
