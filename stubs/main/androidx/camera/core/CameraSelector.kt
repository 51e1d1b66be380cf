// Stand-in for the camera device and CameraX here (androidx.camera.core.CameraSelector): picks the
// first lens of CameraDevice with the wanted facing (any lens when none is asked for). Robolectric
// has no camera.
package androidx.camera.core

import com.fendaro.photographer.stubs.CameraDevice

class CameraSelector private constructor(private val lensFacing: Int?) {

    internal fun select(lenses: List<CameraDevice.Lens>): CameraDevice.Lens? =
        lenses.firstOrNull { lensFacing == null || it.lensFacing == lensFacing }

    class Builder {
        fun build(): CameraSelector = CameraSelector(null)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}
