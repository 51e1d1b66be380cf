// Stand-in for the camera device and CameraX here (androidx.camera.core.Preview): while bound to an
// open camera (lifecycle started) it streams that camera's frames to its surface provider (a
// PreviewView), and tells it when the stream stops (unbound, stopped, provider replaced).
// Robolectric has no camera.
package androidx.camera.core

class Preview private constructor() : UseCase() {

    /** Receives the stream: the camera whose frames it shows, or null once the stream stopped. */
    fun interface SurfaceProvider {
        fun onStreamChanged(camera: Camera?)
    }

    private var streamingTo: SurfaceProvider? = null

    var surfaceProvider: SurfaceProvider? = null
        set(value) {
            field = value
            updateStream()
        }

    /** The resolution of the bound lens; null while unbound. */
    val resolutionInfo: ResolutionInfo?
        get() = camera?.let { ResolutionInfo(it.lens.previewResolution) }

    override fun onActiveChanged(active: Boolean) {
        updateStream()
    }

    private fun updateStream() {
        val openCamera = camera?.takeIf { it.isActive }
        val target = if (openCamera != null) surfaceProvider else null
        streamingTo?.takeIf { it !== target }?.onStreamChanged(null)
        streamingTo = target
        target?.onStreamChanged(openCamera)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
