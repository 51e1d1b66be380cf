/*
 * Holds optional debug behavior overrides; the empty instance has its camera-preview URI override
 * set to null.
 */
package com.fendaro.photographer.services.models

import android.net.Uri

data class BehaviorOverride(
    val cameraPreviewOverrideWithUri: Uri? = null
) {
    companion object {
        fun makeEmpty(): BehaviorOverride {
            return BehaviorOverride()
        }
    }
}
