/*
 * Tracks zoom state for whichever camera the camera service reports as active. When the active
 * camera changes, it reads that camera's current, minimum and maximum zoom ratios and derives the
 * lens ranges from the bounds. updateZoom clamps a requested ratio into the stored bounds, applies
 * it to the camera and mirrors it in activeZoomRatio.
 */
package com.fendaro.photographer.services

import android.content.Context
import androidx.camera.core.Camera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class DefaultCameraZoomService(
    private val context: Context,
    scope: CoroutineScope,
    private val cameraService: DefaultCameraService,
) {
    // current zoomRatio
    private val _activeZoomRatio = MutableStateFlow(1f)
    val activeZoomRatio: StateFlow<Float> = _activeZoomRatio.asStateFlow()

    // min and max zoomRatio of the active camera
    private val _minZoomRatio = MutableStateFlow(1f)
    val minZoomRatio = _minZoomRatio.asStateFlow()
    private val _maxZoomRatio = MutableStateFlow(1f)
    val maxZoomRatio = _maxZoomRatio.asStateFlow()

    // list of all ranges where a lens can be used
    private val _zoomRanges = MutableStateFlow<List<ClosedFloatingPointRange<Float>>>(listOf())
    val zoomRanges = _zoomRanges.asStateFlow()

    init {
        scope.launch {
            cameraService.activeCamera.collect { camera ->

                if(camera == null) return@collect

                // Reads a snapshot of the camera's zoom state, and all three ratios fall back to 1
                // while that state has no value.
                _activeZoomRatio.value = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f

                _minZoomRatio.value = camera.cameraInfo.zoomState.value?.minZoomRatio ?: 1f
                _maxZoomRatio.value = camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f

                // Uses the bounds written just above, so the ranges follow the newly active
                // camera.
                _zoomRanges.value = calculateZoomRanges(_minZoomRatio.value, _maxZoomRatio.value)
            }
        }
    }

    /**
     * Used to update the zoom value.
     */
    fun updateZoom(ratio: Float, camera: Camera? = null) {
        // The ratio is clamped to the stored bounds even when a different camera is passed; for
        // example, 7 with bounds 1..5 becomes 5.
        val ratioRanged = ratio.coerceIn(minZoomRatio.value, maxZoomRatio.value)
        // With no camera given and none active, the call returns before any state changes.
        val cameraValidated = camera ?: cameraService.activeCamera.value ?: return

        _activeZoomRatio.value = ratioRanged
        cameraValidated.cameraControl.setZoomRatio(ratioRanged)

        Timber.d("Zoom service: update zoom to $ratioRanged")
    }

    fun resetZoom() {
        updateZoom(minZoomRatio.value)
    }

    private fun calculateZoomRanges(
        minZoomRatio: Float,
        maxZoomRatio: Float,
    ): List<ClosedFloatingPointRange<Float>> {

        // list of zoom values where the lens changes
        val startRanges = listOf(1f, 2f, 3f) // max is 3

        val ranges = mutableListOf<ClosedFloatingPointRange<Float>>()

        // create all ranges where different lenses are in use
        startRanges.forEachIndexed { i, startRange ->
            if (startRange >= maxZoomRatio) return@forEachIndexed // skip all ranges between max and infinity

            // Each range ends at the next start value or at the max ratio, whichever is lower; for
            // example, max 5 gives 1..2, 2..3 and 3..5, and max 2.5 gives 1..2 and 2..2.5.
            val endRange =
                if (i < startRanges.lastIndex) minOf(startRanges[i + 1], maxZoomRatio)
                else maxZoomRatio

            ranges.add(startRange..endRange)
        }

        // A max ratio of 1 or less skips every start value and returns an empty list.
        return ranges
    }
}
