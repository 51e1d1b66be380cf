/*
 * Base for capture schedulers. It holds the injected services and a RecordingSession, creating a
 * fresh one from user preferences when none is passed. It also reads the initial delay and
 * image-count preferences once, at construction. A subclass drives the actual capturing. Ending a
 * session goes through stop and stopRecordingSession: these log the expected, finished and failed
 * counts, mark the session STOPPED, and then call didFinish. The timer subclass overrides both
 * methods and calls up to them, so the logging, the state change and the callback always happen
 * together.
 */
package com.fendaro.photographer.services.models

import com.fendaro.photographer.services.DefaultAnalyticsService
import com.fendaro.photographer.services.DefaultAppRatingService
import com.fendaro.photographer.services.DefaultLoggingService
import com.fendaro.photographer.services.DefaultUserPreferenceService
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

abstract class RecordingScheduler(
    recordingSession: RecordingSession?,
    protected val userPreferenceService: DefaultUserPreferenceService,
    protected val analyticsService: DefaultAnalyticsService,
    protected val loggingService: DefaultLoggingService,
    protected val appRatingService: DefaultAppRatingService,
    private val coroutineScope: CoroutineScope,
    protected val mediaItemCollectionDate: Date,
    private val takePhoto: suspend (CapturePhotoRequest) -> CapturePhotoResult,
    private val didFinish: () -> Unit
) {

    /**
     * Random per-scheduler id, used in log lines to tell sessions apart.
     */
    val id = UUID.randomUUID().toString()

    /**
     * Locale.US keeps the digits and separators the same on every device locale. SimpleDateFormat
     * keeps internal state, so each instance should be used from one thread at a time.
     */
    val collectionIdDateFormatter = SimpleDateFormat("yyyy_MM_dd-HHmm", Locale.US)
    val fileNameFormatter = SimpleDateFormat(Configurations.FILENAME_FORMAT, Locale.US)

    /**
     * Reuses a session passed in by the caller. Otherwise it starts a new one from the
     * preferences.
     */
    val recordingSession = recordingSession ?: RecordingSession(userPreferenceService)

    /**
     * Read once here, so changing the preferences later does not affect a scheduler that already
     * exists.
     */
    protected val initialTimerDelay = userPreferenceService.initialTimerDelay.value
    protected val numberOfImages = userPreferenceService.numberOfImages.value

    /**
     * True only when exactly one photo is wanted with no initial wait. The timer subclass uses
     * this to skip the pause after its capture.
     */
    fun isSingleInstant() = numberOfImages.isSingle && initialTimerDelay.isInstant

    /**
     * Open so that a subclass can halt its own work before the shared shutdown runs.
     */
    open fun stop() {
        stopRecordingSession()
    }

    protected open fun stopRecordingSession() {
        // Counts are read before the state changes, only for the log line below.
        val finalNumCapturesExpected = this.recordingSession.numberOfTotalExpectedPhotoCaptures.value
        val finalNumCapturesFinished = this.recordingSession.finishedStillPhotoCaptures.value.size
        val finalNumCapturesFailed = this.recordingSession.failedPhotoCaptures.value.size

        Timber.i("Stopping recording session $id. Expected photos: $finalNumCapturesExpected; Captured photos: $finalNumCapturesFinished; Failed: $finalNumCapturesFailed")

        this.recordingSession.recordingState.value = RecordingState.STOPPED

        // Runs last, after the session is already marked STOPPED.
        didFinish()
    }

}
