/*
 * Runs a timed capture session inside a coroutine started from init. It publishes the expected
 * capture count and optionally waits out the initial delay, then marks the session RECORDING. It
 * then loops, taking photos one frequency interval apart until no captures are left, or until
 * cancelled when the image count is infinite. Each pass builds a request named from the current
 * time and the collection date, calls takePhoto, and retries once on failure. The request id goes
 * into either the failed or the finished list. The loop ending normally, or stop() cancelling the
 * job, leads to stopRecordingSession. That method runs the base shutdown and then classifies the
 * outcome for the analytics and rating services.
 */
package com.fendaro.photographer.services.models

import com.fendaro.photographer.services.DefaultAnalyticsService
import com.fendaro.photographer.services.DefaultAppRatingService
import com.fendaro.photographer.services.DefaultLoggingService
import com.fendaro.photographer.services.DefaultUserPreferenceService
import com.fendaro.photographer.services.extensions.offsetByMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date

class RecordingSchedulerForTimer(
    recordingSession: RecordingSession? = null,
    userPreferenceService: DefaultUserPreferenceService,
    analyticsService: DefaultAnalyticsService,
    loggingService: DefaultLoggingService,
    appRatingService: DefaultAppRatingService,
    private val coroutineScope: CoroutineScope,
    mediaItemCollectionDate: Date,
    private val takePhoto: suspend (CapturePhotoRequest) -> CapturePhotoResult,
    private val didFinish: () -> Unit
) : RecordingScheduler(
    recordingSession,
    userPreferenceService,
    analyticsService,
    loggingService,
    appRatingService,
    coroutineScope,
    mediaItemCollectionDate,
    takePhoto,
    didFinish
) {

    /**
     * The capture loop's job. It is null until startScheduler runs from init, and isActive reads
     * it.
     */
    private var job: Job? = null

    /**
     * Declared before init, so it is already set when init starts the scheduler. Like the base
     * preferences, it is read only once.
     */
    private val frequency = userPreferenceService.frequency.value

    init {
        Timber.i("Starting timer recording session $id. # of photos: ${this.recordingSession.initiallyExpectedNumberOfImages}; Frequency: ${frequency.shortTextRepresentation}; Initial delay: ${initialTimerDelay.debugDescription}")
        // The expected total is published before the loop starts, so observers see it from the
        // first capture on.
        this.recordingSession.numberOfTotalExpectedPhotoCaptures.value = this.recordingSession.initiallyExpectedNumberOfImages

        // Constructing the object starts recording; no separate start call exists.
        startScheduler()
    }

    private fun startScheduler() {
        job = coroutineScope.launch {

            if (initialTimerDelay.isWaitBased) {
                // Publishes when the first photo is due, so observers can count down the initial
                // wait.
                recordingSession.nextPhotoDate.value =
                    Date().offsetByMillis(initialTimerDelay.inMillis.toInt())
                // The delay is cancellable, so stop() during this wait ends the job before the
                // state becomes RECORDING.
                delay(initialTimerDelay.inMillis.toLong())
            }

            analyticsService.track(trackingKey = TrackingKey.recordingStartTimer)

            userPreferenceService.timesTimerRecordingStarted.value += 1
            recordingSession.recordingState.value = RecordingState.RECORDING
            recordingSession.startedCapturingAt = Date()

            // With an infinite count, this loop ends only when the job is cancelled.
            while (numberOfImages.isInfinite || recordingSession.numberOfStillPhotoCapturesLeft > 0) {
                val startTime = System.currentTimeMillis()

                // The next date is published only if another capture will follow. For example,
                // with one capture left, it is not updated.
                if (numberOfImages.isInfinite || recordingSession.numberOfStillPhotoCapturesLeft > 1) {
                    recordingSession.nextPhotoDate.value =
                        Date().offsetByMillis(frequency.inMillis.toInt())
                }

                // Counted before the capture, so it includes requests that go on to fail.
                recordingSession.numberOfPhotoCaptureRequestsMade.value += 1

                val time = Date()
                val fileName: String = fileNameFormatter.format(time)
                val mediaItemCollectionId: String = collectionIdDateFormatter.format(
                    mediaItemCollectionDate
                )

                val request = CapturePhotoRequest(
                    fileName = fileName,
                    mediaCollectionId = mediaItemCollectionId
                )

                Timber.i("Photo capture: take new photo (request id: ${request.id})")
                var result = takePhoto(request)

                // The check runs once per pass, so each pass makes at most one retry and uses up
                // one of the request's retries.
                if (result is CapturePhotoResult.Failure && request.retriesLeft > 0) {
                    // retry once after a short pause
                    delay(500)
                    request.retriesLeft -= 1

                    Timber.i("Photo capture: retry (request id: ${request.id})")
                    result = takePhoto(request)
                }

                if (result is CapturePhotoResult.Failure) {
                    Timber.i("Photo capture: failed (request id: ${request.id})")

                    // Failures are recorded by request id, after the retry, so each pass adds at
                    // most one entry.
                    recordingSession.failedPhotoCaptures.value += request.id.toString()

                } else if (result is CapturePhotoResult.Success) {
                    Timber.i("Photo capture: success (request id: ${request.id})")

                    recordingSession.finishedStillPhotoCaptures.value += request.id.toString()
                    // The overall finished list mirrors the still-photo list after every success.
                    recordingSession.finishedPhotoCaptures.value =
                        recordingSession.finishedStillPhotoCaptures.value
                }

                val photographDuration = System.currentTimeMillis() - startTime
                // Capture time is subtracted so that consecutive starts stay about one frequency
                // apart. For example, a frequency of 5000 ms and a 1200 ms capture give a 3800 ms
                // wait. A 6000 ms capture gives 0.
                val waitDuration = (frequency.inMillis.toLong() - photographDuration).coerceAtLeast(0)

                // A single instant photo needs no pause before the loop exits.
                if (!isSingleInstant()) {
                    delay(waitDuration)
                }

            }

            // Reached only when the loop ends on its own. Cancellation throws out at a suspend
            // point instead.
            stopRecordingSession()
        }
    }

    override fun stop() {
        // The job is cancelled first, so no new capture starts while super.stop runs this class's
        // stopRecordingSession.
        job?.cancel()
        super.stop()
    }

    override fun stopRecordingSession() {
        // The base shutdown runs first: it logs, sets STOPPED and calls didFinish, and only then
        // is the outcome reported.
        super.stopRecordingSession()

        analyticsService.track(trackingKey = TrackingKey.recordingStopTimer)

        // Analytics/statistics/reporting
        if (recordingSession.isLongEnoughToReportOutcome()) {
            // Reporting happens only for sessions that isLongEnoughToReportOutcome accepts.
            val capturesFinished = recordingSession.finishedStillPhotoCaptures.value
            val capturesFailed = recordingSession.failedPhotoCaptures.value

            // Four outcomes follow from whether the finished list and the failed list are empty.
            if (capturesFinished.isEmpty()) {
                // Session has finished but no images captured

                if (capturesFailed.isEmpty()) {
                    // No captures and no failures

                    analyticsService.track(trackingKey = TrackingKey.recReportFinishTimerNoCaptures)
                    // A session with neither captures nor failures is recorded as an error as well
                    // as tracked.
                    loggingService.recordCrashlyticsErrorOnce(errorDescription = "TimerRecordingSessionNoCaptures")
                }
                else {
                    // No captures but some failures
                    appRatingService.negativeEventHappened()
                    analyticsService.track(trackingKey = TrackingKey.recReportFinishTimerOnlyFailures)
                }
            }
            else {
                // Some captures have finished

                if (capturesFailed.isEmpty()) {
                    // Successfull session!
                    appRatingService.positiveEventHappened()
                    analyticsService.track(trackingKey = TrackingKey.recReportFinishTimerSuccess)
                }
                else {
                    // Some captures and some failures
                    appRatingService.negativeEventHappened()
                    analyticsService.track(trackingKey = TrackingKey.recReportFinishTimerSomeFailures)
                }
            }

        }
    }

    /**
     * True only while the capture coroutine is running. It is false before it starts, after it
     * finishes, and once it is cancelled.
     */
    val isActive
        get() = job?.isActive == true

}
