/*
 * Maps a CameraX camera's lens facing to CameraSide, giving null for any lens that is neither
 * front nor back.
 */
package com.fendaro.photographer.services.extensions

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import com.fendaro.photographer.services.models.preferences.CameraSide

fun Camera.cameraSide(): CameraSide? {
    return when (this.cameraInfo.lensFacing) {
        CameraSelector.LENS_FACING_FRONT -> {
            CameraSide.FRONT
        }

        CameraSelector.LENS_FACING_BACK -> {
            CameraSide.BACK
        }

        else -> null
    }
}
