// Stand-in for the camera device and CameraX here (androidx.camera.core.CameraInfo): what a lens of
// CameraDevice offers (facing, flash unit) and its zoom state as LiveData. Robolectric has no camera.
package androidx.camera.core

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fendaro.photographer.stubs.CameraDevice

class CameraInfo internal constructor(private val lens: CameraDevice.Lens) {

    private data class LensZoomState(
        override val zoomRatio: Float,
        override val maxZoomRatio: Float,
        override val minZoomRatio: Float,
    ) : ZoomState

    val lensFacing: Int
        get() = lens.lensFacing

    fun hasFlashUnit(): Boolean = lens.hasFlashUnit

    @Volatile internal var zoomRatio: Float = 1f.coerceIn(lens.minZoomRatio, lens.maxZoomRatio)
        private set

    private val zoom = MutableLiveData<ZoomState>(LensZoomState(zoomRatio, lens.maxZoomRatio, lens.minZoomRatio))

    val zoomState: LiveData<ZoomState>
        get() = zoom

    /** Sets the zoom, clamped to the lens's range. */
    internal fun setZoomRatio(ratio: Float) {
        val clamped = ratio.coerceIn(lens.minZoomRatio, lens.maxZoomRatio)
        if (clamped == zoomRatio) return
        zoomRatio = clamped
        val state = LensZoomState(clamped, lens.maxZoomRatio, lens.minZoomRatio)
        if (Looper.myLooper() == Looper.getMainLooper()) zoom.value = state else zoom.postValue(state)
    }
}
