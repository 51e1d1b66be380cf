/*
 * Runs timed photo sessions end to end as a user would: settings writes the count, pace and
 * initial delay into preferences before launch, Shutter taps start and stop recording, and checks
 * read the recording service's session counters, the media repository and the progress text on
 * screen. Sessions run in real time, so checks poll with waitFor and pass rather than assuming
 * when something happens. CameraDevice.failNextCaptures makes chosen captures fail, for the retry
 * and failure counts, and one test keeps Robolectric's main-looper clock in step with real time to
 * measure when the sound starts.
 */
package com.fendaro.photographer.session

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.app
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.models.preferences.Frequency
import com.fendaro.photographer.services.models.preferences.InitialTimerDelay
import com.fendaro.photographer.services.models.preferences.NumberOfImages
import com.fendaro.photographer.stubs.CameraDevice
import com.fendaro.photographer.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/** Timed photo sessions (issue 4), each run from MainActivity as a user runs it: settings, then the Shutter. */
@RunWith(AndroidJUnit4::class)
class PhotoSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Defaults give an instant session at a 1 s pace; the until-stopped test passes 0 photos.
     */
    private fun settings(photos: Int, pace: Frequency = Frequency.normal1s, wait: InitialTimerDelay = InitialTimerDelay.NO_DELAY) {
        services.preferencesService.numberOfImages.value = NumberOfImages(photos)
        services.preferencesService.frequency.value = pace
        services.preferencesService.initialTimerDelay.value = wait
    }

    private fun tapShutter() = compose.onNodeWithContentDescription("Shutter").performClick()
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private val recording get() = services.recordingService.isRecording.value
    /**
     * Throws when no session has finished yet, so it is read only after one has.
     */
    private val session get() = services.recordingService.previousRecordingSession.value!!
    /**
     * Reads zero when there is no session yet.
     */
    private fun requests() = services.recordingService.previousRecordingSession.value?.numberOfPhotoCaptureRequestsMade?.value ?: 0
    /**
     * The repository call is suspending, so runBlocking waits for it on the test thread.
     */
    private fun photos(collection: String = "All Photos"): List<MediaItem> =
        runBlocking { services.mediaItemDataSourceService.repository.getItemsForCollection(collection) }

    /** Lets [millis] of real time pass, running meanwhile what is posted to the main thread. */
    private fun pass(millis: Long) {
        // The limit is 5 s longer than the wait itself, so waitFor does not time out first;
        // pass(1500) waits 1.5 s with a 6.5 s limit.
        val until = System.currentTimeMillis() + millis
        compose.waitFor(millis + 5_000) { System.currentTimeMillis() >= until }
    }

    @Test
    fun instantSeriesSavesThreePhotosInOneCollectionAndEnds() {
        settings(photos = 3)
        compose.launchCamera().use {
            tapShutter()
            // The progress text steps through "Photo 1/3" to "Photo 3/3", waited for in that
            // order.
            for (n in 1..3) compose.waitFor { shows("Photo $n/3") }
            compose.waitFor { !recording }

            // The session's photos go into a collection named after the collection creation date,
            // in year_month_day-hourminute form.
            val collection = SimpleDateFormat("yyyy_MM_dd-HHmm", Locale.US)
                .format(services.preferencesService.mediaCollectionCreationDate.value)
            val saved = photos(collection)
            assertEquals(3, saved.size)
            assertEquals(3, photos().size)
            saved.forEach { item ->
                val jpeg = app.contentResolver.openInputStream(item.imageUri)!!.use { it.readBytes() }
                // Each saved file begins with the JPEG start marker bytes.
                assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
            }
            val last = saved.maxBy { it.timestampCreated }
            // The gallery thumbnail follows the newest saved photo.
            compose.waitFor { services.mediaItemDataSourceService.galleryThumbnailMediaItem.value?.imageUri == last.imageUri }
            compose.waitFor { !shows("Gallery") }
        }
    }

    @Test
    fun initialWaitTakesNothingThenRunsTheSeries() {
        settings(photos = 2, wait = InitialTimerDelay.DELAY_3SEC)
        compose.launchCamera().use {
            val tapped = System.currentTimeMillis()
            tapShutter()
            // During the initial wait the next-photo progress is shown, yet no capture has been
            // requested.
            compose.waitFor {
                compose.onAllNodesWithContentDescription("Next photo progress").fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitFor { requests() > 0 }
            // The first capture request comes no sooner than 3 s after the tap.
            assertTrue(System.currentTimeMillis() - tapped >= 3_000)
            compose.waitFor { !recording }
            assertEquals(2, photos().size)
        }
    }

    @Test
    fun untilStoppedRunsUntilTheShutterStopsIt() {
        settings(photos = 0)
        compose.launchCamera().use {
            tapShutter()
            // Until-stopped counts photos without a total, so waiting for "2 so far" makes sure
            // the series is running before it is stopped.
            compose.waitFor { shows("Photo (2 so far)") }
            tapShutter()
            compose.waitFor { !recording }
            val requested = session.numberOfPhotoCaptureRequestsMade.value
            pass(1_500)
            assertEquals(requested, session.numberOfPhotoCaptureRequestsMade.value)
            // No requests are made after the stop, and saved photos never exceed the requests.
            assertTrue(photos().size <= requested)
            assertFalse(recording)
        }
    }

    @Test
    fun singleInstantTakesOnePhotoPerTap() {
        settings(photos = 1)
        compose.launchCamera().use {
            tapShutter()
            compose.waitFor { !recording && photos().size == 1 }

            // The first capture fails and is retried after a pause: the session is still
            // capturing when the second tap comes, which adds one photo to it.
            CameraDevice.failNextCaptures(1)
            tapShutter()
            tapShutter()
            compose.waitFor { !recording && photos().size == 3 }
            // The second tap added one photo to the running session, which expected 2 captures and
            // finished 2, while the gallery holds 3 in total.
            assertEquals(2, session.numberOfTotalExpectedPhotoCaptures.value)
            assertEquals(2, session.finishedStillPhotoCaptures.value.size)
        }
    }

    @Test
    fun failedCaptureIsRetriedOnceThenCountedAsFailed() {
        settings(photos = 3)
        compose.launchCamera().use {
            // Photo 1 fails twice (counted failed), photo 2 fails once (saved on retry), photo 3 is saved.
            CameraDevice.failNextCaptures(3)
            tapShutter()
            compose.waitFor { shows("Photo 3/3", substring = true) && shows("(1 failed)", substring = true) }
            compose.waitFor { !recording }
            // Of three photos, one failed twice and was counted as failed, leaving two saved.
            assertEquals(2, photos().size)
        }
    }

    @Test
    fun soundPlaysOneSecondBeforeEachPhotoWhenOnAndSlowEnough() {
        val player = AtomicReference<MediaPlayer>()
        // The listener keeps the MediaPlayer the sound service creates, so its playing state can
        // be polled.
        ShadowMediaPlayer.setCreateListener { created, _ -> player.set(created) }
        // Time left until the next photo whenever the sound starts playing.
        val plays = mutableListOf<Long>()
        var wasPlaying = false
        // The sound service waits on the main thread, whose clock Robolectric only moves when told:
        // kept in step with real time here, as a device's is, since the sessions run in real time.
        var clockOffset = 0L
        fun listen() {
            // Runs the main looper forward by the real time it lags; if 500 ms passed in real time
            // but uptime moved 200 ms, 300 ms are idled.
            val behind = System.currentTimeMillis() - clockOffset - SystemClock.uptimeMillis()
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind))
            val playing = player.get()?.isPlaying == true
            if (playing && !wasPlaying) {
                // Records how many milliseconds remain before the next photo at the moment
                // playback starts.
                plays += services.recordingService.activeRecordingSession.value!!.nextPhotoDate.value!!.time - System.currentTimeMillis()
            }
            wasPlaying = playing
        }
        fun runUntilPhoto(n: Int) {
            // The offset is reset at each run, so lag is measured from that run's start.
            clockOffset = System.currentTimeMillis() - SystemClock.uptimeMillis()
            tapShutter()
            // listen runs on each poll, so no start of playback is missed between checks.
            compose.waitFor { listen(); requests() == n }
            // The second tap stops the session once the wanted request count is reached.
            tapShutter()
        }

        services.preferencesService.shouldPlaySoundBeforeEachPhoto.value = true
        settings(photos = 3, pace = Frequency.normal2s)
        compose.launchCamera().use {
            runUntilPhoto(3)
            // Three photos at a 2 s pace with no wait give two sounds, before the second and third
            // photos, each 300 to 1300 ms ahead.
            assertEquals(2, plays.size)
            plays.forEach { assertTrue("$it ms before the photo", it in 300..1_300) }

            // Too fast a pace: not even the 3 s wait before the first photo gets the sound.
            settings(photos = 2, pace = Frequency.normal1s, wait = InitialTimerDelay.DELAY_3SEC)
            // No sound is recorded here; the play count is still 2 at the end.
            runUntilPhoto(1)
            // Sound off.
            services.preferencesService.shouldPlaySoundBeforeEachPhoto.value = false
            settings(photos = 2, pace = Frequency.normal2s)
            runUntilPhoto(2)
            assertEquals(2, plays.size)
        }
    }

    @Test
    @Config(sdk = [28])
    fun withoutStoragePermissionNoSessionStarts() {
        compose.launchCamera().use { scenario ->
            tapShutter()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitFor { shows("Allow access to storage to start the photoshoot.") }
            assertFalse(recording)
            // No session was ever created, not merely stopped.
            assertEquals(null, services.recordingService.previousRecordingSession.value)

            compose.onNodeWithText("Open settings").performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
    }
}
