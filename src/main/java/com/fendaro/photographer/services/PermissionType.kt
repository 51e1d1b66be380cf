/*
 * Lists the app's runtime permissions and maps each one to its Android manifest permission string.
 */
package com.fendaro.photographer.services

import android.Manifest

enum class PermissionType {
    CAMERA,
    RECORD_AUDIO,
    WRITE_EXTERNAL_STORAGE;

    val toManifest: String
        get() {
            // This when must be exhaustive, so a new constant will not compile until it gets a
            // mapping.
            return when (this) {
                CAMERA -> Manifest.permission.CAMERA
                RECORD_AUDIO -> Manifest.permission.RECORD_AUDIO
                WRITE_EXTERNAL_STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        }
}
