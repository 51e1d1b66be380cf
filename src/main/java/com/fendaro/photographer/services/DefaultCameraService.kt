package com.fendaro.photographer.services

import android.content.Context
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asFlow
import com.google.common.util.concurrent.ListenableFuture
import com.fendaro.photographer.services.extensions.asCoroutineDispatcher
import com.fendaro.photographer.services.models.CameraOrientationListener
import com.fendaro.photographer.services.models.Configurations
import com.fendaro.photographer.services.models.TrackingKey
import com.fendaro.photographer.services.models.preferences.CameraSide
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Owns the CameraX setup for one screen: it binds preview and max-quality still capture to a
 * lifecycle and publishes the results as state flows for observers. Binding happens on the main
 * thread, while setup and the tracking of each attempt's outcome run on the camera executor.
 */
class DefaultCameraService(
    private val context: Context,
    scope: CoroutineScope,
    val cameraExecutor: Executor,
    val preferencesService: DefaultUserPreferenceService,
    val navigationService: DefaultNavigationService,
    val analyticsService: DefaultAnalyticsService,
    val configurations: Configurations,
) {
    /**
     * Used to post CameraX calls that must run on the main thread, such as unbinding, binding and
     * attaching surface providers.
     */
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    /**
     * Obtained once at construction; each initialization blocks on this future rather than
     * requesting a new provider.
     */
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
        ProcessCameraProvider.getInstance(context)

    // Camera
    private val preview = MutableStateFlow<Preview?>(null)
    /**
     * The view that the init block watches for stream state and that a retry reuses; it is written
     * from outside this class.
     */
    val previewView = MutableStateFlow<PreviewView?>(null)
    /**
     * Raw resolution reported by the bound preview; the init block copies it into
     * previewResolution unless a debug preview URI override is set.
     */
    private val surfaceRequestPreviewResolution = MutableStateFlow<Size?>(null)
    val previewResolution = MutableStateFlow<Size?>(null)
    /**
     * Published only after a successful bind; the rotation collector keeps its target rotation in
     * step with the device.
     */
    val imageCapture = MutableStateFlow<ImageCapture?>(null)
    private val _isPreviewing = MutableStateFlow(false)
    /**
     * Filled from every camera the provider reports, not just the requested side, and cleared when
     * initialization fails.
     */
    val availableCameraSides = MutableStateFlow(setOf<CameraSide>())
    val activeCamera = MutableStateFlow<Camera?>(null)

    // Set when the last camera initialization failed.
    val didThrowExceptionDuringCameraInit = MutableStateFlow(false)
    /**
     * Read and cleared by the next initialization task, so one retry flags exactly one following
     * attempt.
     */
    private var isRetryingCameraInit = false

    val isPreviewing: StateFlow<Boolean>
        get() = _isPreviewing.asStateFlow()

    private val orientationListener = CameraOrientationListener(context)

    /**
     * Replaces each null emission with defaultValue, so downstream collectors never see null.
     */
    fun <T : Any> Flow<T?>.flatMapLatestNotNull(defaultValue: T): Flow<T> {
        return flatMapLatest { value -> flowOf(value ?: defaultValue) }
    }

    init {
        scope.launch {
            val cameraPreviewOverrideWithUri = configurations
                .behaviorOverrideForDebug
                .flatMapLatest { flowOf(it.cameraPreviewOverrideWithUri) }
            combine(
                previewView.flatMapLatest {
                    // A missing view counts as IDLE, so clearing previewView stops the previewing
                    // state.
                    it?.previewStreamState?.asFlow() ?: flowOf(PreviewView.StreamState.IDLE)
                }.distinctUntilChanged(),
                cameraPreviewOverrideWithUri
            ) { state, overrideUri ->
                if (overrideUri != null) {
                    // A debug override URI counts as previewing whatever the camera stream is
                    // doing, so the orientation listener stays on.
                    _isPreviewing.value = true
                } else {
                    when (state) {
                        PreviewView.StreamState.STREAMING -> {
                            _isPreviewing.value = true
                            Timber.i("Camera service: previewing")
                        }
                        PreviewView.StreamState.IDLE -> {
                            _isPreviewing.value = false
                            Timber.i("Camera service: preview stopped")
                        }
                        else -> {}
                    }
                }
            }.collect()
        }
        scope.launch {
            combine(
                surfaceRequestPreviewResolution,
                configurations.behaviorOverrideForDebug,
            ) { size, behaviorOverride ->
                if (behaviorOverride.cameraPreviewOverrideWithUri != null) {
                    // With the debug override active, no camera resolution is exposed, even if a
                    // bind reported one.
                    previewResolution.value = null
                } else {
                    previewResolution.value = size
                }
            }.collect()
        }
        // Runs on the camera executor dispatcher, so the capture rotation is set from that
        // executor; a null imageCapture is skipped.
        scope.launch(cameraExecutor.asCoroutineDispatcher()) {
            combine(
                imageCapture,
                orientationListener.rotation,
            ) { imageCapture, rotation ->
                imageCapture?.targetRotation = rotation
            }.collect()
        }
        // The orientation listener runs only while previewing, so rotation updates stop when the
        // stream goes idle.
        scope.launch {
            isPreviewing.collect {
                if (it) {
                    orientationListener.enable()
                } else {
                    orientationListener.disable()
                }
            }
        }
    }

    /**
     * - Runs on the camera executor via [cameraExecutor]
     */
    fun initializeCamera(
        cameraSide: CameraSide,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
    ) {
        // All setup runs as one task on the camera executor, so the caller returns before the
        // camera is bound.
        cameraExecutor.execute {
            Timber.i("Camera service: initialize camera")
            // Cleared at the start so observers see a fresh attempt, and the tracking below
            // reflects only this attempt.
            didThrowExceptionDuringCameraInit.value = false
            try {
                // Blocks this executor until the provider is ready; a failed future throws here
                // and lands in the catch.
                val cameraProvider = cameraProviderFuture.get()
                // Preview
                val preview = Preview.Builder().build()
                // Image capture
                val imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
                val availableCameraInfos = cameraProvider.availableCameraInfos
                // An empty camera list goes through the same catch path, so it is tracked as an
                // initialization failure.
                if (availableCameraInfos.isEmpty()) {
                    Timber.e("Camera service: No camera available for $cameraSide")
                    throw CameraNotFoundException("No available camera")
                }
                val availableCameraSides = mutableSetOf<CameraSide>()
                // The filter walks every camera, recording each side found while keeping only the
                // requested one. Example: one back and one front camera with FRONT requested gives
                // sides {FRONT, BACK} and one match.
                val matchingCameras = availableCameraInfos.filter {
                    when (it.lensFacing) {
                        CameraSelector.LENS_FACING_FRONT -> {
                            availableCameraSides.add(CameraSide.FRONT)
                            cameraSide == CameraSide.FRONT
                        }
                        CameraSelector.LENS_FACING_BACK -> {
                            availableCameraSides.add(CameraSide.BACK)
                            cameraSide == CameraSide.BACK
                        }
                        else -> false
                    }
                }

                this@DefaultCameraService.availableCameraSides.value = availableCameraSides

                // If no camera faces the requested way, such as BACK on a front-only device, a
                // selector with no lens-facing requirement is used so a camera can still be bound.
                val cameraSelector = if (matchingCameras.isNotEmpty()) {
                    if (cameraSide == CameraSide.BACK) {
                        CameraSelector.DEFAULT_BACK_CAMERA
                    } else {
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    }
                } else {
                    CameraSelector.Builder().build()
                }

                // bindToLifecycle and unbindAll must run on the main thread, so binding is posted
                // there while the rest of the setup stays on the camera executor, which waits for
                // it: a binding failure reaches the catch below.
                val binding = FutureTask {
                    // Releases any earlier binding so that re-initializing replaces the use cases
                    // instead of adding to them.
                    cameraProvider.unbindAll()
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        imageCapture
                    )
                    preview.surfaceProvider = previewView.surfaceProvider

                    // The flows are published in a separate camera-executor task, queued from the
                    // main thread after binding succeeds.
                    cameraExecutor.execute {
                        // May be null if CameraX has not yet chosen a resolution, and that null is
                        // published as is.
                        val previewResolution = preview.resolutionInfo?.resolution
                        surfaceRequestPreviewResolution.value = previewResolution
                        this.preview.value = preview
                        this.imageCapture.value = imageCapture
                        activeCamera.value = camera
                    }
                }
                mainExecutor.execute(binding)
                // Waits for the main-thread binding; its exceptions come back wrapped in
                // ExecutionException and are caught below.
                binding.get()
            } catch (e: Exception) {
                Timber.e(e, "Camera service: Error: Unable to open camera for previewing.")
                // On failure, the active camera and known sides are reset so the UI does not show
                // stale hardware.
                activeCamera.value = null
                availableCameraSides.value = emptySet()
                didThrowExceptionDuringCameraInit.value = true
            }

            // Each attempt reports one of four analytics events: success or failure, each either
            // on a retry or not.
            if (this.isRetryingCameraInit) {
                if (this.didThrowExceptionDuringCameraInit.value) {
                    Timber.i("Camera service: Failed to initialize camera on retry")
                    analyticsService.track(TrackingKey.cameraInitializationFailureOnRetry)
                } else {
                    Timber.i("Camera service: Successfully initialized camera on retry")
                    analyticsService.track(TrackingKey.cameraInitializationSuccessOnRetry)
                }
                this.isRetryingCameraInit = false
            } else {
                if (this.didThrowExceptionDuringCameraInit.value) {
                    Timber.i("Camera service: Failed to initialize camera")
                    analyticsService.track(TrackingKey.cameraInitializationFailure)
                } else {
                    Timber.i("Camera service: Successfully initialized camera")
                    analyticsService.track(TrackingKey.cameraInitializationSuccess)
                }
            }
        }
    }

    /**
     * Hands the bound preview the registered preview view's surface provider again, on the main
     * thread. Does nothing while no preview is bound or no preview view is registered.
     */
    fun startPreview() {
        // The preview and view are read when the main thread runs this, not at call time.
        mainExecutor.execute {
            val preview = preview.value ?: return@execute
            val previewView = previewView.value ?: return@execute
            Timber.i("Camera service: start preview")
            preview.surfaceProvider = previewView.surfaceProvider
        }
    }

    fun retryInitializeCamera(lifecycleOwner: LifecycleOwner) {
        // The flag is set in this task before initializeCamera queues its own task, so that later
        // task sees it as a retry.
        cameraExecutor.execute {
            this.isRetryingCameraInit = true
            val previewView = this.previewView.value ?: return@execute
            // Uses the currently saved camera side preference and the previously registered
            // preview view.
            initializeCamera(preferencesService.cameraSide.value, lifecycleOwner, previewView)
        }
    }

    /**
     * Thrown when the provider reports no cameras at all, which initializeCamera records as a
     * failed attempt.
     */
    class CameraNotFoundException(message: String): Exception(message)
}
