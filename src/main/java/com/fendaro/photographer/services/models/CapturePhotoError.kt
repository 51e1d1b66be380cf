/*
 * Lists the reasons a capture can fail. The singleton objects carry no data, SystemFailure wraps a
 * thrown exception, and UnknownError carries free text; callers receive these inside
 * CapturePhotoResult.Failure.
 */
package com.fendaro.photographer.services.models

/**
 * Sealed class hierarchy for camera capture errors
 */
sealed class CapturePhotoError {
    object SavedURIIsNull : CapturePhotoError()
    object CameraNotAvailable : CapturePhotoError()
    object ImageCaptureNotAvailable : CapturePhotoError()
    object PermissionDenied : CapturePhotoError()
    object CaptureFailed : CapturePhotoError()
    object ImageProcessingFailed : CapturePhotoError()
    object OrientationUpdateFailed : CapturePhotoError()
    data class SystemFailure(val throwable: Throwable) : CapturePhotoError()
    data class UnknownError(val message: String) : CapturePhotoError()
}
