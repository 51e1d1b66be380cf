// Stand-in for the camera device (and, with androidx.camera.*, for CameraX) here: Robolectric has
// no camera. This is the device's hardware: its lenses, the scene they see, the torch, the camera
// thread. A test sets `CameraDevice.lenses` before the app starts (emptyList() = no camera) and
// can make the next captures fail with `CameraDevice.failNextCaptures(n)`; `reset()` restores both.
package com.fendaro.photographer.stubs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Size
import androidx.camera.core.CameraSelector
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object CameraDevice {

    /** One lens of the device. Its sensor is landscape: [previewResolution] is width x height. */
    class Lens(
        val lensFacing: Int,
        val hasFlashUnit: Boolean,
        val minZoomRatio: Float,
        val maxZoomRatio: Float,
        val previewResolution: Size,
        val sceneColor: Int,
        /** False for a lens that cannot stream a preview and capture photos at once. */
        val supportsPreviewWithCapture: Boolean = true,
    ) {
        /** The flash unit lit as a torch. */
        @Volatile var isTorchOn: Boolean = false
            internal set

        /**
         * Draws what the lens sees into (0, 0, width, height): a plain backdrop with a white square
         * left of the centre, magnified by [zoomRatio] around the centre, flipped when [mirrored].
         */
        internal fun drawScene(canvas: Canvas, width: Int, height: Int, zoomRatio: Float, mirrored: Boolean) {
            canvas.save()
            canvas.clipRect(0, 0, width, height)
            if (mirrored) canvas.scale(-1f, 1f, width / 2f, height / 2f)
            canvas.drawColor(sceneColor)
            canvas.scale(zoomRatio, zoomRatio, width / 2f, height / 2f)
            val half = minOf(width, height) / 10f
            val x = width * 0.3f
            val y = height / 2f
            canvas.drawRect(x - half, y - half, x + half, y + half, Paint().apply { color = Color.WHITE })
            canvas.restore()
        }
    }

    fun backLens() = Lens(CameraSelector.LENS_FACING_BACK, true, 1f, 8f, Size(1920, 1080), Color.rgb(46, 107, 64))

    fun frontLens() = Lens(CameraSelector.LENS_FACING_FRONT, false, 1f, 4f, Size(1280, 720), Color.rgb(160, 98, 70))

    /** The lenses on offer, as a test sets the cameras of a device. */
    @Volatile var lenses: List<Lens> = listOf(backLens(), frontLens())

    private val failingCaptures = AtomicInteger(0)

    /** The next [count] captures fail with an ImageCaptureException. */
    fun failNextCaptures(count: Int) {
        failingCaptures.set(count)
    }

    /** Back to a back and a front lens, and captures that succeed. */
    fun reset() {
        lenses = listOf(backLens(), frontLens())
        failingCaptures.set(0)
    }

    /** True when this capture is one of those set to fail; counts it off. */
    internal fun takeCaptureFailure(): Boolean = failingCaptures.getAndUpdate { if (it > 0) it - 1 else 0 } > 0

    private val cameraThread = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "CameraDevice").apply { isDaemon = true }
    }

    internal fun execute(block: () -> Unit) {
        cameraThread.execute { block() }
    }

    internal fun schedule(delayMillis: Long, block: () -> Unit) {
        cameraThread.schedule(Runnable { block() }, delayMillis, TimeUnit.MILLISECONDS)
    }
}
