// Stand-in for the camera device and CameraX here (androidx.camera.lifecycle.ProcessCameraProvider):
// offers the lenses of CameraDevice and binds use cases to the lens a CameraSelector picks, for as
// long as the given lifecycle lives. Robolectric has no camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.fendaro.photographer.stubs.CameraDevice
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val context: Context) {

    private val cameras = LinkedHashMap<CameraDevice.Lens, Camera>()

    private fun cameraFor(lens: CameraDevice.Lens): Camera = synchronized(cameras) {
        cameras.getOrPut(lens) { Camera(lens) }
    }

    val availableCameraInfos: List<CameraInfo>
        get() = CameraDevice.lenses.map { cameraFor(it).cameraInfo }

    /** Binds [useCases] to the lens [cameraSelector] picks; call on the main thread. */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase,
    ): Camera {
        val lens = cameraSelector.select(CameraDevice.lenses)
            ?: throw IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case")
        require(lens.supportsPreviewWithCapture || useCases.size < 2) { "No supported surface combination is found for camera device" }
        val camera = cameraFor(lens)
        camera.bind(lifecycleOwner, useCases.toList())
        return camera
    }

    /** Unbinds every use case; call on the main thread. */
    fun unbindAll() {
        synchronized(cameras) { cameras.values.toList() }.forEach { it.unbindAll() }
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        /** The provider of this application (a new one for a new application, as in a new test). */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val appContext = context.applicationContext ?: context
            val provider = synchronized(this) {
                instance?.takeIf { it.context === appContext }
                    ?: ProcessCameraProvider(appContext).also { instance = it }
            }
            return CallbackToFutureAdapter.getFuture { completer ->
                completer.set(provider)
                "ProcessCameraProvider.getInstance"
            }
        }
    }
}
