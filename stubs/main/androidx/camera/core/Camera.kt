// Stand-in for the camera device and CameraX here (androidx.camera.core.Camera): one lens of
// CameraDevice bound to a lifecycle. It is open while its lifecycle is started and it has use
// cases; closing it resets the zoom and turns the torch off. Robolectric has no camera.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fendaro.photographer.stubs.CameraDevice
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class Camera internal constructor(internal val lens: CameraDevice.Lens) {

    val cameraInfo: CameraInfo = CameraInfo(lens)
    val cameraControl: CameraControl = CameraControl(this)

    @Volatile internal var isActive: Boolean = false
        private set

    private val useCases = CopyOnWriteArrayList<UseCase>()
    private var owner: LifecycleOwner? = null

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) unbindAll() else updateActive()
    }

    internal fun bind(owner: LifecycleOwner, newUseCases: List<UseCase>) {
        for (useCase in newUseCases) {
            if (useCase in useCases) continue
            check(useCase.camera == null) { "Use case $useCase already bound to a different camera." }
            useCases.add(useCase)
            useCase.attach(this)
            if (isActive) useCase.onActiveChanged(true)
        }
        if (useCases.isNotEmpty() && this.owner !== owner) {
            this.owner?.lifecycle?.removeObserver(lifecycleObserver)
            this.owner = owner
            owner.lifecycle.addObserver(lifecycleObserver)
        }
        updateActive()
    }

    internal fun unbindAll() {
        for (useCase in useCases) {
            useCases.remove(useCase)
            useCase.detach()
        }
        owner?.lifecycle?.removeObserver(lifecycleObserver)
        owner = null
        updateActive()
    }

    private fun updateActive() {
        val active = useCases.isNotEmpty() &&
            owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
        if (active == isActive) return
        isActive = active
        if (!active) {
            cameraInfo.setZoomRatio(1f)
            lens.isTorchOn = false
        }
        useCases.forEach { it.onActiveChanged(active) }
    }

    /**
     * Takes one frame at the lens's resolution, upright for [targetRotation] (portrait for
     * ROTATION_0 / ROTATION_180), at the current zoom, and encodes it as JPEG.
     */
    internal fun takeJpeg(targetRotation: Int, mirrored: Boolean, quality: Int): ByteArray {
        val resolution = lens.previewResolution
        val long = maxOf(resolution.width, resolution.height)
        val short = minOf(resolution.width, resolution.height)
        val portrait = targetRotation == Surface.ROTATION_0 || targetRotation == Surface.ROTATION_180
        val width = if (portrait) short else long
        val height = if (portrait) long else short
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            lens.drawScene(Canvas(bitmap), width, height, cameraInfo.zoomRatio, mirrored)
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) throw IOException("JPEG encoding failed")
            return out.toByteArray()
        } finally {
            bitmap.recycle()
        }
    }
}
