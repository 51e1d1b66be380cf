// Stand-in for the camera device and CameraX here (androidx.camera.core.UseCase): what Preview and
// ImageCapture share, the camera they are bound to. Robolectric has no camera.
package androidx.camera.core

abstract class UseCase internal constructor() {

    /** The camera this use case is bound to, or null while unbound. */
    @Volatile internal var camera: Camera? = null
        private set

    internal fun attach(camera: Camera) {
        this.camera = camera
    }

    internal fun detach() {
        camera = null
        onActiveChanged(false)
    }

    /** The bound camera opened (its lifecycle started) or closed. */
    internal open fun onActiveChanged(active: Boolean) {}
}
