/*
 * Converts raw sensor degrees from the orientation listener into one of the four display-rotation
 * constants and publishes the result as a read-only StateFlow that starts at ROTATION_0.
 * Collectors receive a new value only when the reading crosses into a different bucket, and
 * readings arrive only while the listener is enabled.
 */
package com.fendaro.photographer.services.models

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CameraOrientationListener(context: Context) : OrientationEventListener(context) {
    private val _rotation = MutableStateFlow(Surface.ROTATION_0)
    val rotation: StateFlow<Int> = _rotation.asStateFlow()

    override fun onOrientationChanged(orientation: Int) {
        // Unknown readings, such as when the device lies flat, keep the last published rotation.
        if (orientation == ORIENTATION_UNKNOWN) return

        // Map the device orientation in degrees to the nearest display rotation
        val newRotation = when {
            // Each bucket spans 90 degrees centered on a quadrant: for example, 100 gives
            // ROTATION_270, and 320 wraps around to ROTATION_0.
            orientation in 45..134 -> Surface.ROTATION_270  // Landscape right
            orientation in 135..224 -> Surface.ROTATION_180  // Portrait upside down
            orientation in 225..314 -> Surface.ROTATION_90   // Landscape left
            else -> Surface.ROTATION_0  // Portrait (0-44 and 315-359)
        }

        // Writing only on change keeps the flow quiet while the device jitters within one bucket.
        if (newRotation != _rotation.value) {
            _rotation.value = newRotation
        }
    }
}
