/*
 * Holds the live state of one recording run as StateFlows that observers can collect: its
 * lifecycle state, capture counts, timing samples and finish time. Remaining captures and elapsed
 * time are worked out from these flows each time they are read, so they stay current without extra
 * bookkeeping. Preference values are read once, when the session is built.
 */
package com.fendaro.photographer.services.models

import com.fendaro.photographer.services.DefaultUserPreferenceService
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Date

class RecordingSession(userPreferenceService: DefaultUserPreferenceService) {
    companion object {
        const val stillCaptureTimeIntervalMaxSampleSize = 3
    }

    var startedCapturingAt: Date? = null

    val recordingState = MutableStateFlow(RecordingState.STARTING)
    val didStartRecording = MutableStateFlow(false)

    val numberOfTotalExpectedPhotoCaptures = MutableStateFlow(0)
    val numberOfPhotoCaptureRequestsMade = MutableStateFlow(0)
    val finishedStillPhotoCaptures = MutableStateFlow<Set<String>>(setOf())
    val finishedPhotoCaptures = MutableStateFlow<Set<String>>(setOf())
    val failedPhotoCaptures = MutableStateFlow<Set<String>>(setOf())

    val nextPhotoDate = MutableStateFlow<Date?>(null)

    val recordingDelayRemainingInMillis = MutableStateFlow(0)

    val observedFrequencyInMillis = MutableStateFlow<Double?>(null)
    val stillCaptureTimeIntervalSamples = MutableStateFlow<List<Double>>(listOf(0.0))
    val didExperienceSlowerThanFrequencySpeeds = MutableStateFlow(false)

    val startedAt = Date()
    val finishedAt = MutableStateFlow<Date?>(null)

    private val outcomeReportingThresholdInSeconds = 5

    val numberOfStillPhotoCapturesLeft: Int
        get() {
            // Failed captures count as done, so 10 expected, 7 finished and 4 failed gives -1,
            // which is clamped to 0.
            return (numberOfTotalExpectedPhotoCaptures.value - finishedStillPhotoCaptures.value.count() - failedPhotoCaptures.value.count()).coerceAtLeast(0)
        }

    val numberOfFinishedPhotoCapturesLeft: Int
        get() {
            return (numberOfTotalExpectedPhotoCaptures.value - finishedPhotoCaptures.value.count() - failedPhotoCaptures.value.count()).coerceAtLeast(0)
        }

    fun isLongEnoughToReportOutcome(): Boolean {
        // The comparison is strict, so exactly 5 elapsed seconds does not qualify.
        return timeElapsedInSeconds > outcomeReportingThresholdInSeconds
    }

    val timeElapsedInSeconds: Int
        get() {
            // Timing starts at startedCapturingAt, not at the construction time held in startedAt;
            // a session that has not finished is timed against the current moment.
            val startedCapturingAt = startedCapturingAt ?: return 0
            val finishedCapturingAt = finishedAt.value ?: Date()

            if (startedCapturingAt >= finishedCapturingAt) { return 0 }

            val millis = finishedCapturingAt.time - startedCapturingAt.time
            // Integer division truncates, so 5999 ms gives 5 seconds.
            val seconds = millis / 1000
            return seconds.toInt()
        }

    /**
     * These three values are snapshots taken at construction, and later preference changes do not
     * reach this session.
     */
    val recordingDelayInSeconds = userPreferenceService.initialTimerDelay.value.inSeconds
    val initiallyExpectedNumberOfImages = userPreferenceService.numberOfImages.value.imageCount
    val shouldCaptureVideo = userPreferenceService.shouldCaptureVideo.value
}
