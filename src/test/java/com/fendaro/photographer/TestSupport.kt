package com.fendaro.photographer

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The app as Robolectric started it for this test (HostApplication, see stubs/host). */
val app: MainApplication get() = ApplicationProvider.getApplicationContext()
val services: DefaultServices get() = app.services

/**
 * Waits until [condition] holds, running meanwhile what other threads (the camera's, the app's
 * coroutines) posted to the main thread, as Android's main looper would.
 */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}

/**
 * Opens the app as a returning user who granted the camera: onboarding finished, permission
 * granted, MainActivity launched, and waits until the camera previews.
 */
fun ComposeTestRule.launchCamera(): ActivityScenario<MainActivity> {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    services.preferencesService.timestampOnboardingFinished.value = Date()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitFor(15_000) { services.cameraService.isPreviewing.value }
    return scenario
}
