/*
 * Outcome of one capture: either the originating request with its saved URI, or a typed error.
 */
package com.fendaro.photographer.services.models

import android.net.Uri

sealed class CapturePhotoResult {
    data class Success(
        val request: CapturePhotoRequest,
        val uri: Uri,
    ) : CapturePhotoResult()

    data class Failure(val error: CapturePhotoError) : CapturePhotoResult()
}
