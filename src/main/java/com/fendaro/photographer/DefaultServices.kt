/*
 * Builds the app's service graph once from a Context and a CoroutineScope, passing each service
 * the ones it uses. Initializers and the init block run in declaration order, so every service
 * must stay below its dependencies. One Configurations, one preferences service and one scope
 * reach many services, and two flows are kept writable here while read-only views are handed out.
 */
package com.fendaro.photographer

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.fendaro.photographer.services.DefaultAnalyticsService
import com.fendaro.photographer.services.DefaultAppRatingService
import com.fendaro.photographer.services.DefaultCameraLightService
import com.fendaro.photographer.services.DefaultCameraService
import com.fendaro.photographer.services.DefaultCameraZoomService
import com.fendaro.photographer.services.DefaultCapturePhotoService
import com.fendaro.photographer.services.DefaultLoggingService
import com.fendaro.photographer.services.DefaultMediaItemDataSourceService
import com.fendaro.photographer.services.DefaultNavigationService
import com.fendaro.photographer.services.DefaultPermissionService
import com.fendaro.photographer.services.DefaultRecordingService
import com.fendaro.photographer.services.DefaultRotationService
import com.fendaro.photographer.services.DefaultSoundService
import com.fendaro.photographer.services.DefaultUserMessageService
import com.fendaro.photographer.services.DefaultUserPreferenceService
import com.fendaro.photographer.services.models.Configurations
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Both parameters are public vals; scope is the single scope handed to every service that takes
 * one.
 */
class DefaultServices(
    val context: Context,
    val scope: CoroutineScope,
) {
    /**
     * One instance, passed to the preferences, media data source and camera services.
     */
    val configurations = Configurations(context = context)

    // Logging and Analytics

    val loggingService = DefaultLoggingService(context = context)
    val analyticsService = DefaultAnalyticsService()

    // Setup services

    val navigationService = DefaultNavigationService(
        scope = scope,
        analyticsService = analyticsService,
    )

    /**
     * Starts as null. It stays public and writable so code outside this class can set the
     * activity, while the rating and light services only observe it through asStateFlow.
     */
    val mainActivityFlow = MutableStateFlow<MainActivity?>(null)

    init {
        // Runs after the properties above and before the executor and the services below are
        // created.
        Timber.i("Default services init")
    }

    // Single background thread shared by the camera and sound services
    private val cameraExecutor: Executor = HandlerThread("CameraThread").run {
        // The thread must be running before its looper is read, or the looper would be null.
        start()
        // Runnables posted to this handler run one at a time, in post order, on the CameraThread.
        Handler(looper)
    }.let { cameraHandler ->
        Executor { runnable -> cameraHandler.post(runnable) }
    }

    // Holds preferences

    val preferencesService = DefaultUserPreferenceService(
        context = context,
        sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE),
        configurations = configurations,
    )

    // Usage rating

    val permissionService = DefaultPermissionService(
        context = context,
        userPreferenceService = preferencesService,
    )
    val appRatingService = DefaultAppRatingService(
        activity = mainActivityFlow.asStateFlow(),
        scope = scope,
        userPreferenceService = preferencesService,
    )

    /**
     * Takes no dependencies; the media data source and recording services share this instance.
     */
    val userMessageService = DefaultUserMessageService()

    // Operations with media (and device) data

    val mediaItemDataSourceService =
        DefaultMediaItemDataSourceService(
            context = context,
            scope = scope,
            configurations = configurations,
            userMessageService = userMessageService,
            userPreferenceService = preferencesService,
        )

    val cameraService = DefaultCameraService(
        context = context,
        scope = scope,
        cameraExecutor = cameraExecutor,
        preferencesService = preferencesService,
        navigationService = navigationService,
        analyticsService = analyticsService,
        configurations = configurations,
    )

    // Shared between the light service (read-only) and the recording service
    private val isRecordingFlow = MutableStateFlow(false)

    /**
     * Gets only a read-only view of the recording flow, which starts as false; the recording
     * service holds the writable one.
     */
    val cameraLightService = DefaultCameraLightService(
        context = context,
        scope = scope,
        activity = mainActivityFlow.asStateFlow(),
        isRecording = isRecordingFlow.asStateFlow(),
        cameraService = cameraService,
        userPreferenceService = preferencesService,
    )

    val cameraZoomService = DefaultCameraZoomService(
        context = context,
        scope = scope,
        cameraService = cameraService,
    )

    /**
     * Needs both the camera and media data source services, so it must follow them.
     */
    val capturePhotoService = DefaultCapturePhotoService(
        context = context,
        scope = scope,
        cameraService = cameraService,
        mediaItemDataSourceService = mediaItemDataSourceService,
        preferencesService = preferencesService,
    )

    /**
     * Receives the writable recording flow itself, so among these services it alone can change
     * what the light service sees.
     */
    val recordingService = DefaultRecordingService(
        _isRecording = isRecordingFlow,
        userPreferenceService = preferencesService,
        analyticsService = analyticsService,
        loggingService = loggingService,
        appRatingService = appRatingService,
        capturePhotoService = capturePhotoService,
        permissionService = permissionService,
        userMessageService = userMessageService,
        scope = scope,
    )

    /**
     * Declared var, so unlike the other services it can be replaced after construction.
     */
    var rotationService = DefaultRotationService(
        context = context,
    )

    /**
     * Created last because it takes the recording service, and it posts onto the same executor as
     * the camera service.
     */
    val soundService = DefaultSoundService(
        context = context,
        scope = scope,
        cameraExecutor = cameraExecutor,
        preferenceService = preferencesService,
        recordingService = recordingService,
    )
}
