/*
 * Runs a timed photo recording: one nullable scheduler held in a state flow is the single source
 * of truth, and the public flows are derived from it eagerly in the given scope. startRecording
 * stops any current scheduler, then requests write storage permission. If it is granted, a new
 * scheduler is built; otherwise a message with a settings action is shown. The scheduler can clear
 * itself through didFinish, and init mirrors isRecording into the injected mutable flow.
 */
package com.fendaro.photographer.services

import com.fendaro.photographer.services.extensions.minutesPassedSince
import com.fendaro.photographer.services.models.RecordingSchedulerForTimer
import com.fendaro.photographer.services.models.RecordingSession
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

class DefaultRecordingService (
    private val _isRecording: MutableStateFlow<Boolean>,
    private val userPreferenceService: DefaultUserPreferenceService,
    private val analyticsService: DefaultAnalyticsService,
    private var loggingService: DefaultLoggingService,
    private var appRatingService: DefaultAppRatingService,
    private val capturePhotoService: DefaultCapturePhotoService,
    private val permissionService: DefaultPermissionService,
    private val userMessageService: DefaultUserMessageService,
    private val scope: CoroutineScope,
) {

    // Private

    private val recordingScheduler = MutableStateFlow<RecordingSchedulerForTimer?>(null)

    // Public

    val isRecording: StateFlow<Boolean> = recordingScheduler.map { it != null }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = false
    )

    /**
     * Null whenever no scheduler is set, so it drops back to null as soon as a recording stops or
     * finishes.
     */
    val activeRecordingSession: StateFlow<RecordingSession?> = recordingScheduler.map { it?.recordingSession }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = null
    )

    /**
     * mapNotNull skips the null emitted when the scheduler is cleared, so this keeps the last
     * session after a recording ends. It stays null only until the first scheduler is created, and
     * while recording it equals the active session.
     */
    val previousRecordingSession: StateFlow<RecordingSession?> = recordingScheduler.mapNotNull { it?.recordingSession }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = null
    )

    init {
        // Copies every isRecording value into the flow passed to the constructor, so its holder
        // sees the same state; collection lasts as long as the scope.
        scope.launch {
            isRecording.collect {
                _isRecording.value = it
            }
        }
    }

    fun startRecording(recordingSession: RecordingSession? = null) {
        // Stopping first keeps at most one scheduler alive, and the old one is stopped even if
        // permission is later refused.
        stopRecording()

        permissionService.requestWriteExternalStoragePermission {
            when (it) {
                PermissionState.Granted -> {
                    Timber.i("Recording service: Creating new recording")

                    // Reuse the existing creation date unless more than half an hour has passed since it
                    val existingCreationDate = userPreferenceService.mediaCollectionCreationDate.value
                    // For example, a date stored 45 minutes ago gives a new date, while one stored
                    // 10 minutes ago is reused, so recordings started close together share one
                    // collection date.
                    val shouldCreateNewMediaCollectionDate = existingCreationDate.minutesPassedSince > 30

                    val mediaCollectionCreationDate = if (shouldCreateNewMediaCollectionDate) {
                        val newCreationDate = Date()
                        userPreferenceService.mediaCollectionCreationDate.value = newCreationDate
                        newCreationDate
                    } else {
                        existingCreationDate
                    }

                    // didFinish lets the scheduler clear itself, which sets isRecording
                    // back to false without calling stop().
                    recordingScheduler.value = RecordingSchedulerForTimer(
                        recordingSession = recordingSession,
                        userPreferenceService = userPreferenceService,
                        analyticsService = analyticsService,
                        loggingService = loggingService,
                        appRatingService = appRatingService,
                        coroutineScope = scope,
                        mediaItemCollectionDate = mediaCollectionCreationDate,
                        takePhoto = { capturePhotoService.takePhoto(it) },
                        didFinish = { recordingScheduler.value = null }
                    )
                }

                else -> {
                    // Any state other than Granted ends here; no scheduler is set, so isRecording
                    // stays false.
                    Timber.i("Recording service: Unable to start new recording (write permission)")

                    userMessageService.show(
                        UserMessage(
                            text = "Allow access to storage to start the photoshoot.",
                            actions = listOf(
                                DisplayableAction(
                                    title = "Open settings",
                                    action = { permissionService.openAppSettings() }
                                )
                            ),
                            dismissStrategy = DismissStrategy.Auto()
                        )
                    )
                }
            }
        }
    }

    /**
     * Does nothing when no scheduler is set. Unlike the didFinish path, this calls stop() on the
     * scheduler before clearing it.
     */
    fun stopRecording() {
        recordingScheduler.value?.let {
            Timber.i("Recording service: Stopping recording")
            it.stop()
            recordingScheduler.value = null
        }
    }

    /**
     * Acts as a toggle: it starts a new recording with no session when idle and stops the running
     * one otherwise, except in single instant mode.
     */
    fun didTapOnShutterButton () {
        val activeScheduler = recordingScheduler.value
        if (activeScheduler != null) {

            // If we are in instant mode, we assume the shutter button behaves as a button taking a picture
            // In this case, we don't stop the current recording
            if (activeScheduler.isSingleInstant()) {
                // Adds one expected capture to the active session and leaves the recording
                // running.
                activeScheduler.recordingSession.numberOfTotalExpectedPhotoCaptures.value += 1
            } else {
                stopRecording()
            }
        } else {
            startRecording()
        }
    }
}
