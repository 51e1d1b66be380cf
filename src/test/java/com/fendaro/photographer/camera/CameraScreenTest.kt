/*
 * Robolectric UI tests drive the camera screen of MainActivity through an empty Compose rule. They
 * check the results against the shared `services` state (camera, preferences, permissions) and
 * against the stub `CameraDevice`, whose `lenses` list a test may replace before or during a run.
 * Screens are reached either with `launchCamera` or with `ActivityScenario` after the onboarding
 * timestamp is set and, where needed, CAMERA is granted on the application shadow. Leaving and
 * returning is simulated with `moveToState` plus idling the main looper. Conditions are polled
 * with `waitFor` rather than asserted once.
 */
package com.fendaro.photographer.camera

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.app
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.services.PermissionState
import com.fendaro.photographer.services.models.preferences.CameraSide
import com.fendaro.photographer.stubs.CameraDevice
import com.fendaro.photographer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import timber.log.Timber
import java.io.File
import java.util.Collections
import java.time.Duration
import java.util.Date

@RunWith(AndroidJUnit4::class)
class CameraScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Fetches nodes instead of asserting, so the result is a plain Boolean that can be polled
     * inside `waitFor` without throwing while the word is still absent.
     */
    private fun ComposeTestRule.shows(word: String) =
        onAllNodes(hasText(word) or hasContentDescription(word)).fetchSemanticsNodes().isNotEmpty()

    /** The top toolbar's and the bottom menu's buttons, by their words. */
    private fun menuButtons() = listOf("Flash", "Sounds", "Grid", "Settings") +
        services.preferencesService.initialTimerDelay.value.submenuToolbarTitleRepresentation +
        services.preferencesService.frequency.value.shortTextRepresentation +
        services.preferencesService.numberOfImages.value.shortTextRepresentation

    /**
     * Matches a word as either text or content description. `onNode` fails when acted on if more
     * than one node matches, so each word used here must be unique on screen.
     */
    private fun ComposeTestRule.button(word: String) = onNode(hasText(word) or hasContentDescription(word))

    /**
     * The null-safe chain yields null while no camera is bound or no zoom state has been posted
     * yet, so checks such as `== 3f` simply stay false until a value arrives.
     */
    private fun zoomRatio() = services.cameraService.activeCamera.value?.cameraInfo?.zoomState?.value?.zoomRatio

    @Test
    fun grantedPermissionStreamsPreviewAndEnablesControls() {
        // `use` closes the scenario when the block ends, even if an assertion fails.
        compose.launchCamera().use { scenario ->
            assertEquals(PreviewView.StreamState.STREAMING, services.cameraService.previewView.value?.previewStreamState?.value)
            (menuButtons() + "Switch").forEach { compose.button(it).assertIsEnabled() }
            // After a rotation, a stopped preview is started again once, not once per activity so far.
            scenario.recreate()
            // Waits for the recreated activity to preview again before taking the baseline, so its
            // own start is already counted in `before`.
            compose.waitFor { services.cameraService.isPreviewing.value }
            // The count relies on the camera service writing "Camera service: start preview" lines
            // to app.log in the app's files directory.
            val log = File(app.filesDir, "app.log")
            fun starts() = log.readLines().count { it.endsWith("Camera service: start preview") }
            val before = starts()
            scenario.moveToState(Lifecycle.State.CREATED)
            // Requires both that previewing stopped and that at least one new start was logged
            // after the move to CREATED.
            compose.waitFor { !services.cameraService.isPreviewing.value && starts() > before }
            // Idles one simulated second so that any further starts queued by earlier activity
            // instances would be logged before counting; equality with `before + 1` then rules
            // them out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(before + 1, starts())
        }
    }

    @Test
    fun withoutPermissionEnableCameraAsksOpensAppSettingsAndPicksUpTheGrantThere() {
        // Sets the onboarding-finished timestamp before launch, since this test starts the
        // activity directly instead of through `launchCamera`.
        services.preferencesService.timestampOnboardingFinished.value = Date()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor { compose.shows("Enable camera") }
            // Without the permission, every menu button must be disabled, while "Enable camera"
            // stays tappable.
            menuButtons().forEach { compose.button(it).assertIsNotEnabled() }
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // Records the last request before the click, so `assertNotSame` proves the click made
            // a new request rather than leaving an old one in place.
            val asked = shadowOf(activity).lastRequestedPermission
            compose.onNodeWithText("Enable camera").performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertNotSame(asked, request)
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // The user denies it in the system dialog.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            // The second tap opens settings only after the denial has reached the permission
            // service, so this wait comes first.
            compose.waitFor { services.permissionService.cameraPermission.value == PermissionState.Denied }
            compose.onNodeWithText("Enable camera").performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
            // The settings intent must target this app's own package, as a `package:` URI with no
            // fragment.
            assertEquals(Uri.fromParts("package", app.packageName, null), started.data)
            // The user grants it there and comes back after a while.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Stopping, idling two simulated seconds and resuming stand in for the trip to the
            // system settings; the grant can only be noticed on return.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitFor { services.cameraService.isPreviewing.value && !compose.shows("Enable camera") }
        }
    }

    @Test
    fun noCameraShowsErrorAndRetryReportsOutcome() {
        // With no lenses, binding has no camera, so the error screen with "Retry" appears.
        CameraDevice.lenses = emptyList()
        // Synchronized because `log` may be called from whatever threads the app logs on, while
        // the test thread reads the list.
        val logged = Collections.synchronizedList(mutableListOf<String>())
        // Collects every logged message, so analytics events can be checked as lines that begin
        // with "Analytics: ".
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        }
        Timber.plant(tree)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        services.preferencesService.timestampOnboardingFinished.value = Date()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitFor { compose.shows("Unable to open Camera") }
                compose.onNodeWithText("Retry").performClick()
                // A retry that still finds no lens must log the failure-on-retry event.
                compose.waitFor { "Analytics: cameraInitializationFailureOnRetry" in logged }
                compose.waitFor { compose.shows("Unable to open Camera") }
                // A lens that cannot preview and capture at once fails the binding itself.
                CameraDevice.lenses = listOf(CameraDevice.backLens().run {
                    // Copies every field of the back lens except the last, which is set to false.
                    CameraDevice.Lens(lensFacing, hasFlashUnit, minZoomRatio, maxZoomRatio, previewResolution, sceneColor, false)
                })
                compose.onNodeWithText("Retry").performClick()
                // A count of 2 shows that this second retry, which fails at binding rather than
                // for lack of a lens, also logs the failure event.
                compose.waitFor { logged.count { it == "Analytics: cameraInitializationFailureOnRetry" } == 2 }
                compose.waitFor { compose.shows("Unable to open Camera") }
                // No success event may be logged while every retry has failed.
                assertTrue("Analytics: cameraInitializationSuccessOnRetry" !in logged)
                CameraDevice.lenses = listOf(CameraDevice.backLens())
                // A normal back lens is restored, so this retry must bind, preview and log the
                // success event.
                compose.onNodeWithText("Retry").performClick()
                compose.waitFor { services.cameraService.isPreviewing.value && !compose.shows("Unable to open Camera") }
                assertTrue("Analytics: cameraInitializationSuccessOnRetry" in logged)
                // A single side leaves nothing to switch to.
                compose.onNodeWithText("Switch").assertIsNotEnabled()
            }
        } finally {
            // Uprooting in `finally` keeps the planted tree from collecting messages in later
            // tests, even when this one fails.
            Timber.uproot(tree)
        }
    }

    /** What the screen shows near the preview area's left edge, a quarter of the way down. */
    private fun previewColor(): Int {
        // `!!` fails fast if the preview view is not set, so call this only once the camera screen
        // is up.
        val view = services.cameraService.previewView.value!!
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // Offsets the view's window position by 4 px and a quarter of its height; for a view at
        // (0, 100) with height 800, the pixel read is at (4, 300).
        return compose.onRoot().captureToImage().asAndroidBitmap().getPixel(at[0] + 4, at[1] + view.height / 4)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun switchTurnsToFrontAndBackAndRebinds() {
        compose.launchCamera().use {
            // The camera starts on the back lens, so the preview shows that lens's scene color.
            assertEquals(CameraDevice.backLens().sceneColor, previewColor())
            // Two taps of Switch: the first must turn to the front lens, the second back again.
            for (side in listOf(CameraSide.FRONT, CameraSide.BACK)) {
                val facing = if (side == CameraSide.FRONT) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
                compose.onNodeWithText("Switch").performClick()
                // Waits for both the new lens facing and previewing, since the switch rebinds the
                // camera before frames flow.
                compose.waitFor {
                    services.cameraService.activeCamera.value?.cameraInfo?.lensFacing == facing &&
                        services.cameraService.isPreviewing.value
                }
                // The chosen side is stored in preferences.
                assertEquals(side, services.preferencesService.cameraSide.value)
                val lens = if (side == CameraSide.FRONT) CameraDevice.frontLens() else CameraDevice.backLens()
                // Polled because the new lens's frames can reach the screen after binding reports
                // done.
                compose.waitFor { previewColor() == lens.sceneColor }
            }
        }
    }

    @Test
    fun gridTogglesAndZoomChangesWithinLimitsAndResets() {
        compose.launchCamera().use {
            compose.onNodeWithText("Grid").performClick()
            // Turning the grid on adds a node described as "Grid lines", which the test later uses
            // as the touch target over the preview.
            compose.waitFor { compose.shows("Grid lines") }
            compose.onNodeWithText("3×").performClick()
            // The "3×" preset sets the zoom ratio exactly, so a float equality check is used.
            compose.waitFor { zoomRatio() == 3f }
            val preview = compose.onNodeWithContentDescription("Grid lines")
            preview.performTouchInput {
                // The fingers spread from 10 px to 400 px apart, a 40× spread, far beyond the
                // lens's range, so the zoom is clamped at its maximum.
                pinch(center - Offset(5f, 0f), center - Offset(200f, 0f), center + Offset(5f, 0f), center + Offset(200f, 0f))
            }
            compose.waitFor { zoomRatio() == 8f } // the back lens's maximum
            // A double tap on the preview resets the zoom to 1×.
            preview.performTouchInput { doubleClick() }
            compose.waitFor { zoomRatio() == 1f }
            // A second tap on Grid removes the overlay again.
            compose.onNodeWithText("Grid").performClick()
            compose.waitFor { !compose.shows("Grid lines") }
        }
    }
}
