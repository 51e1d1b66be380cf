// Stand-in for the camera device and CameraX here (androidx.camera.core.ImageCaptureException): a
// capture that failed, with one of ImageCapture's ERROR_ codes. Robolectric has no camera.
package androidx.camera.core

class ImageCaptureException(
    val imageCaptureError: Int,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
