// Stand-in for the camera device and CameraX here (androidx.camera.view.PreviewView): shows the
// frames a bound Preview streams to its surfaceProvider (the lens's scene at its zoom, mirrored for
// the front lens, upright for the display, placed by scaleType) and reports STREAMING / IDLE in
// previewStreamState. Like the real view, it takes the whole size its parent offers.
// Robolectric has no camera.
package androidx.camera.view

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    enum class ScaleType { FILL_CENTER, FIT_START }

    enum class StreamState { IDLE, STREAMING }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            invalidate()
        }

    private val streamState = MutableLiveData(StreamState.IDLE)

    val previewStreamState: LiveData<StreamState>
        get() = streamState

    private var streamingCamera: Camera? = null
    private val zoomObserver = Observer<ZoomState> { invalidate() }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { camera ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showStream(camera)
        } else {
            Handler(Looper.getMainLooper()).post { showStream(camera) }
        }
    }

    init {
        setWillNotDraw(false)
    }

    private fun showStream(camera: Camera?) {
        streamingCamera?.cameraInfo?.zoomState?.removeObserver(zoomObserver)
        streamingCamera = camera
        camera?.cameraInfo?.zoomState?.observeForever(zoomObserver)
        streamState.value = if (camera != null) StreamState.STREAMING else StreamState.IDLE
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val camera = streamingCamera ?: return
        if (width == 0 || height == 0) return
        // The frame turns with the display, as the captured photos do: portrait on a portrait screen.
        val rotation = display?.rotation ?: Surface.ROTATION_0
        val portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
        val resolution = camera.lens.previewResolution
        val long = maxOf(resolution.width, resolution.height)
        val short = minOf(resolution.width, resolution.height)
        val frameWidth = if (portrait) short else long
        val frameHeight = if (portrait) long else short
        val scale = when (scaleType) {
            ScaleType.FIT_START -> minOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight)
            ScaleType.FILL_CENTER -> maxOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight)
        }
        val shownWidth = (frameWidth * scale).toInt()
        val shownHeight = (frameHeight * scale).toInt()
        canvas.save()
        if (scaleType == ScaleType.FILL_CENTER) {
            canvas.translate((width - shownWidth) / 2f, (height - shownHeight) / 2f)
        }
        val zoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
        val mirrored = camera.cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT
        camera.lens.drawScene(canvas, shownWidth, shownHeight, zoomRatio, mirrored)
        canvas.restore()
    }
}
