// Stand-in for the camera device and CameraX here (androidx.camera.core.CameraControl): zoom and
// torch of an open camera. Both fail (their future) while the camera is closed, the torch also on
// a lens without a flash unit. Robolectric has no camera.
package androidx.camera.core

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

class CameraControl internal constructor(private val camera: Camera) {

    fun setZoomRatio(ratio: Float): ListenableFuture<Void?> = perform("setZoomRatio") {
        camera.cameraInfo.setZoomRatio(ratio)
    }

    fun enableTorch(torch: Boolean): ListenableFuture<Void?> = perform("enableTorch") {
        check(camera.lens.hasFlashUnit) { "No flash unit" }
        camera.lens.isTorchOn = torch
    }

    private fun perform(tag: String, action: () -> Unit): ListenableFuture<Void?> =
        CallbackToFutureAdapter.getFuture { completer ->
            try {
                check(camera.isActive) { "Camera is not active." }
                action()
                completer.set(null)
            } catch (e: IllegalStateException) {
                completer.setException(e)
            }
            tag
        }
}
