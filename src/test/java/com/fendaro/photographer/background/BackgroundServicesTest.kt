/*
 * Drives the whole app under Robolectric and checks background services by their effects: lines in
 * app.log, stored preferences and service state flows. Most tests start from launchCamera, act
 * through the UI or the services, then poll with waitFor until the log or a flow shows the
 * expected value. restart builds a second DefaultServices over the same app, which is how
 * persistence, version tracking and fallbacks are checked without relaunching the activity. Log
 * checks match lines by their ending, so an expected message must close its line.
 */
package com.fendaro.photographer.background

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.app
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.services.DefaultAppRatingService
import com.fendaro.photographer.services.models.RecordingSession
import com.fendaro.photographer.services.models.RecordingState
import com.fendaro.photographer.services.models.preferences.CameraSide
import com.fendaro.photographer.services.models.preferences.Flash
import com.fendaro.photographer.services.models.preferences.Frequency
import com.fendaro.photographer.services.models.preferences.InitialTimerDelay
import com.fendaro.photographer.services.models.preferences.NumberOfImages
import com.fendaro.photographer.waitFor
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import timber.log.Timber

@RunWith(AndroidJUnit4::class)
class BackgroundServicesTest {
    /**
     * Hosts no content of its own; it works with the activity each test launches through
     * ActivityScenario or launchCamera.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Returns an empty list while the file does not exist yet, so a test may read the log before
     * anything was written.
     */
    private fun log(): List<String> = File(app.filesDir, "app.log").takeIf { it.exists() }?.readLines().orEmpty()
    /**
     * Matches by suffix because each line starts with a timestamp, level and tag, as the regex in
     * the first test shows.
     */
    private fun logged(text: String) = log().count { it.endsWith(text) }

    /** The app started anew over the same stored preferences (and package). */
    private fun restart(block: (DefaultServices) -> Unit) {
        // A fresh scope per restart; cancelling it in finally stops whatever the extra services
        // launched, even when an assertion in block fails.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try { block(DefaultServices(app, scope)) } finally { scope.cancel() }
    }

    private fun tapShutter() = compose.onNodeWithContentDescription("Shutter").performClick()

    /**
     * A session the user stops after it has run for more than the 5 s that make its outcome
     * reported: starts it, waits for [ready], moves its capture start 10 s back, stops it.
     */
    private fun longSessionStoppedByUser(ready: (RecordingSession) -> Boolean) {
        tapShutter()
        // Waits until the session is recording and the caller's condition on it holds, for example
        // one capture request made.
        compose.waitFor { services.recordingService.activeRecordingSession.value?.let { it.recordingState.value == RecordingState.RECORDING && ready(it) } == true }
        // Moving startedCapturingAt 10 s back makes the session count as long without waiting in
        // real time.
        services.recordingService.activeRecordingSession.value!!.startedCapturingAt = Date(System.currentTimeMillis() - 10_000)
        tapShutter()
        // Waiting for isRecording to drop makes sure the stop has finished before the caller goes
        // on or starts the next session.
        compose.waitFor { !services.recordingService.isRecording.value }
    }

    /**
     * Set before the camera launches, so sessions started in the test use a 500-image series with
     * no initial delay.
     */
    private fun seriesWithoutDelay() {
        services.preferencesService.numberOfImages.value = NumberOfImages(500)
        services.preferencesService.initialTimerDelay.value = InitialTimerDelay.NO_DELAY
    }

    @Test
    fun loggingWritesInfoAndUpToTheFileAndRecordsASessionWithoutCapturesOnce() {
        seriesWithoutDelay()
        compose.launchCamera().use {
            // Verbose and debug lines are written to show that the file keeps info and warning
            // lines only.
            Timber.v("verbose line")
            Timber.d("debug line")
            Timber.tag("Tag").i("info line")
            Timber.tag("Tag").w("warning line")
            // An info line carries a millisecond timestamp, the level letter and the tag before
            // the message.
            assertTrue(log().any { Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} I/Tag: info line""").matches(it) })
            assertTrue(log().any { it.endsWith(" W/Tag: warning line") })
            assertFalse(log().any { it.endsWith("verbose line") || it.endsWith("debug line") })

            // The camera stalls: a capture is asked for but never delivered, so no capture and no failure.
            val stall = CountDownLatch(1)
            // Blocking the camera executor holds back every callback queued on it until the latch
            // opens.
            services.cameraService.cameraExecutor.execute { stall.await() }
            try {
                // Two sessions stopped without a capture: the analytics event must be logged for
                // each, but the error recorded once, since the logging service keeps descriptions
                // for the life of the process.
                repeat(2) { longSessionStoppedByUser { it.numberOfPhotoCaptureRequestsMade.value == 1 } }
            } finally {
                // Opening the latch in finally frees the executor even when a wait times out.
                stall.countDown()
            }
            assertEquals(2, logged("Analytics: recReportFinishTimerNoCaptures"))
            assertEquals(1, logged("Logging service: Record error: TimerRecordingSessionNoCaptures"))
        }
    }

    @Test
    fun preferencesComeBackAfterARestartAndAnUnreadableOneFallsBackToItsDefault() {
        compose.launchCamera().use {
            val prefs = services.preferencesService
            prefs.cameraSide.value = CameraSide.FRONT
            prefs.flash.value = Flash.AUTO
            prefs.frequency.value = Frequency.normal10s
            prefs.numberOfImages.value = NumberOfImages(25)
            prefs.initialTimerDelay.value = InitialTimerDelay.DELAY_15SEC
            // The grid is turned on through its button, so the stored flag is written by the UI
            // path rather than set directly.
            compose.onNodeWithContentDescription("Grid").performClick()
            prefs.shouldMirrorSelfies.value = false
            prefs.shouldPlaySoundBeforeEachPhoto.value = false
        }
        // A new DefaultServices must read every value written above back from storage.
        restart {
            val prefs = it.preferencesService
            assertEquals(CameraSide.FRONT, prefs.cameraSide.value)
            assertEquals(Flash.AUTO, prefs.flash.value)
            assertEquals(Frequency.normal10s, prefs.frequency.value)
            assertEquals(NumberOfImages(25), prefs.numberOfImages.value)
            assertEquals(InitialTimerDelay.DELAY_15SEC, prefs.initialTimerDelay.value)
            // The three flags are compared as one list, so a failure shows all of them at once.
            assertEquals(listOf(true, false, false), listOf(prefs.shouldShowGrid.value, prefs.shouldMirrorSelfies.value, prefs.shouldPlaySoundBeforeEachPhoto.value))
        }
        // Writes an unknown enum name and malformed JSON straight into the "default" shared
        // preferences; commit writes synchronously, so the next restart reads them.
        app.getSharedPreferences("default", 0).edit().putString("flash", "\"STROBE\"").putString("numberOfImages", "{").commit()
        restart {
            // Each bad entry falls back to its own default, while the untouched cameraSide keeps
            // FRONT.
            assertEquals(Flash.OFF, it.preferencesService.flash.value)
            assertEquals(NumberOfImages.defaultValue, it.preferencesService.numberOfImages.value)
            assertEquals(CameraSide.FRONT, it.preferencesService.cameraSide.value)
        }
    }

    @Test
    fun firstLaunchRecordsItsDateAndVersionAndAnUpgradeKeepsThePreviousVersion() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prefs = services.preferencesService
            // The first launch stores its date, which must lie within the last minute.
            val firstLaunch = prefs.firstTimeAppLaunched.value!!
            assertTrue(System.currentTimeMillis() - firstLaunch.time < 60_000)
            // This launch records 9 as the version in use and has no previous version yet.
            assertEquals(9, prefs.mostRecentAppVersionUsed.value)
            assertNull(prefs.previousAppVersionUsed.value)
            assertTrue(services.configurations.isFirstTimeUsingApp)

            // Raising the package's versionCode to 10 in Robolectric's package manager, then
            // restarting, acts as an upgrade.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 10
            restart {
                // After the upgrade the first-launch date stays, 9 moves to previousAppVersionUsed
                // and 10 becomes the most recent.
                assertEquals(firstLaunch, it.preferencesService.firstTimeAppLaunched.value)
                assertEquals(9, it.preferencesService.previousAppVersionUsed.value)
                assertEquals(10, it.preferencesService.mostRecentAppVersionUsed.value)
                assertFalse(it.configurations.isFirstTimeUsingApp)
                assertTrue(it.configurations.isFirstTimeUsingThisAppVersion)
            }
        }
    }

    @Test
    fun settingsGalleryGridAndAFinishedSessionLogTheirAnalyticsEvents() {
        // A single image with no delay lets one shutter tap run a whole session to its end.
        services.preferencesService.numberOfImages.value = NumberOfImages.single
        services.preferencesService.initialTimerDelay.value = InitialTimerDelay.NO_DELAY
        compose.launchCamera().use { scenario ->
            compose.onNodeWithContentDescription("Grid").performClick()
            compose.waitFor { logged("Analytics: gridToggled") == 1 }
            compose.onNodeWithText("Gallery").performClick()
            compose.waitFor { services.navigationService.currentDestination.value == "gallery_list" }
            assertEquals(1, logged("Analytics: openPhotoBrowser"))
            compose.waitForIdle() // the screen's slide in ends before Back
            // Back is sent through the activity's dispatcher on its own thread, as the system
            // would.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor { services.navigationService.currentDestination.value == "camera" }
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.waitFor { services.navigationService.currentDestination.value == "settings" }
            assertEquals(1, logged("Analytics: openSettings"))
            compose.onNodeWithContentDescription("New Photo").performClick()
            compose.waitFor { services.navigationService.currentDestination.value == "camera" }
            tapShutter()
            // No second tap: the stop event must appear once the single photo is done.
            compose.waitFor { logged("Analytics: recordingStopTimer") == 1 }
            assertEquals(1, logged("Analytics: recordingStartTimer"))
        }
    }

    @Test
    fun theThirdGoodSessionAsksTheReviewManagerForTheReviewFlow() {
        seriesWithoutDelay()
        compose.launchCamera().use {
            repeat(3) {
                // Checked before each session, so a request that came after the first or second
                // session would fail here.
                assertEquals(0, logged("App rating service: Request rating"))
                assertNull(services.preferencesService.timestampAppRatingRequested.value)
                // A session qualifies once at least one still photo capture has finished before
                // the stop.
                longSessionStoppedByUser { it.finishedStillPhotoCaptures.value.isNotEmpty() }
            }
            // The review manager (the Play Store's stand-in, see stubs/host) gives the review flow.
            compose.waitFor { services.preferencesService.timestampAppRatingRequested.value != null }
            assertTrue(System.currentTimeMillis() - services.preferencesService.timestampAppRatingRequested.value!!.time < 60_000)
            // Three sessions lead to exactly one request.
            assertEquals(1, logged("App rating service: Request rating"))
        }
    }

    @Test
    fun aNegativeEventOrARecentRequestPreventsTheRatingRequest() {
        compose.launchCamera().use {
            // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
            val day = 24 * 3600_000L
            // A request made 10 days ago holds back new ones for now.
            services.preferencesService.timestampAppRatingRequested.value = Date(System.currentTimeMillis() - 10 * day)
            repeat(3) { services.appRatingService.positiveEventHappened() }
            // A second service over the same activity flow, scope and preferences, so the two
            // differ only in the negative event.
            val negative = DefaultAppRatingService(services.mainActivityFlow, services.scope, services.preferencesService)
            negative.negativeEventHappened()
            repeat(3) { negative.positiveEventHappened() }
            // Gives any request launched by mistake time to reach the log before the count is
            // checked.
            Thread.sleep(500)
            assertEquals(0, logged("App rating service: Request rating"))
            // Once the earlier request is 31 days old, only the service without a negative event asks.
            services.preferencesService.timestampAppRatingRequested.value = Date(System.currentTimeMillis() - 31 * day)
            compose.waitFor { logged("App rating service: Request rating") == 1 }
            // Waits again to show the second service does not follow with a request of its own.
            Thread.sleep(500)
            assertEquals(1, logged("App rating service: Request rating"))
        }
    }

    @Test
    fun turningTheDeviceTurnsTheIconsAndTheCaptureRotation() {
        compose.launchCamera().use {
            val switch = compose.onNodeWithText("Switch")
            // The Switch text's upright position and width serve as the reference for the turn.
            val upright = switch.fetchSemanticsNode().positionInRoot
            val width = switch.fetchSemanticsNode().size.width
            // Robolectric's sensor manager lets the test feed accelerometer events by hand.
            val sensorManager = app.getSystemService(SensorManager::class.java)!!
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
            // The icons' rotation service and the camera's orientation listener both listen.
            compose.waitFor { shadowOf(sensorManager).listeners.size == 2 }
            // Turned a quarter to the left: gravity along the x axis.
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(9.8f, 0f, 0f)).setTimestamp(1).build()
            )
            // Gravity along +x must map to a rotation value of 90.
            assertEquals(90f, services.rotationService.rotationValue.value)
            // The icon turned a quarter: its top-left corner is now where its top-right was.
            compose.waitFor { (switch.fetchSemanticsNode().positionInRoot - upright).x.let { Math.abs(it - width) < 1f } }
            // The capture use case must take the same turn, as Surface.ROTATION_90.
            compose.waitFor { services.cameraService.imageCapture.value?.targetRotation == Surface.ROTATION_90 }
        }
    }
}
