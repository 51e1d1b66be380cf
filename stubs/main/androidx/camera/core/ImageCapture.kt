// Stand-in for the camera device and CameraX here (androidx.camera.core.ImageCapture): takes a
// real JPEG frame from the bound lens of CameraDevice on the camera thread, writes it through the
// ContentResolver to the OutputFileOptions destination and reports the saved Uri (or an
// ImageCaptureException) on the caller's executor. With FLASH_MODE_SCREEN the screen flash is
// applied first, the capture waits for its onCompleted (at most SCREEN_FLASH_TIMEOUT_MILLIS), and
// the flash is cleared once the frame is taken. Robolectric has no camera.
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.view.Surface
import com.fendaro.photographer.stubs.CameraDevice
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Takes a picture in order: if unbound, ERROR_INVALID_CAMERA goes to the caller's executor;
 * otherwise the frame is taken on CameraDevice's thread, after the screen flash if one is set,
 * with an AtomicBoolean letting only the first of onCompleted or the timeout start it. The JPEG is
 * then inserted and written through the ContentResolver, and the saved Uri, or the failure mapped
 * to an ERROR_ code, goes back on the executor.
 */
class ImageCapture private constructor(private val captureMode: Int) : UseCase() {

    interface ScreenFlash {
        fun apply(expirationTimeMillis: Long, screenFlashListener: ScreenFlashListener)
        fun clear()
    }

    fun interface ScreenFlashListener {
        fun onCompleted()
    }

    class Metadata {
        var isReversedHorizontal: Boolean = false
    }

    class OutputFileOptions private constructor(
        internal val contentResolver: ContentResolver,
        internal val saveCollection: Uri,
        internal val contentValues: ContentValues,
        val metadata: Metadata,
    ) {
        class Builder(
            private val contentResolver: ContentResolver,
            private val saveCollection: Uri,
            private val contentValues: ContentValues,
        ) {
            private var metadata = Metadata()

            fun setMetadata(metadata: Metadata): Builder {
                this.metadata = metadata
                return this
            }

            fun build(): OutputFileOptions = OutputFileOptions(contentResolver, saveCollection, contentValues, metadata)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY

        fun setCaptureMode(captureMode: Int): Builder {
            this.captureMode = captureMode
            return this
        }

        fun build(): ImageCapture = ImageCapture(captureMode)
    }

    @Volatile var screenFlash: ScreenFlash? = null

    @Volatile var flashMode: Int = FLASH_MODE_OFF
        set(value) {
            require(value != FLASH_MODE_SCREEN || screenFlash != null) { "ScreenFlash not set for FLASH_MODE_SCREEN" }
            field = value
        }

    @Volatile var targetRotation: Int = Surface.ROTATION_0

    fun takePicture(
        outputFileOptions: OutputFileOptions,
        executor: Executor,
        imageSavedCallback: OnImageSavedCallback,
    ) {
        val camera = camera
        if (camera == null) {
            executor.execute {
                imageSavedCallback.onError(
                    ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [$this]", null)
                )
            }
            return
        }
        val flash = screenFlash
        if (flashMode != FLASH_MODE_SCREEN || flash == null) {
            CameraDevice.execute { capture(camera, outputFileOptions, executor, imageSavedCallback, null) }
            return
        }
        val started = AtomicBoolean(false)
        val captureOnce: () -> Unit = {
            if (started.compareAndSet(false, true)) {
                CameraDevice.execute { capture(camera, outputFileOptions, executor, imageSavedCallback, flash) }
            }
        }
        flash.apply(System.currentTimeMillis() + SCREEN_FLASH_TIMEOUT_MILLIS, ScreenFlashListener { captureOnce() })
        CameraDevice.schedule(SCREEN_FLASH_TIMEOUT_MILLIS) { captureOnce() }
    }

    /** Runs on the camera thread. */
    private fun capture(
        camera: Camera,
        options: OutputFileOptions,
        executor: Executor,
        callback: OnImageSavedCallback,
        flash: ScreenFlash?,
    ) {
        try {
            val jpeg = try {
                if (this.camera !== camera || !camera.isActive) {
                    throw ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed.", null)
                }
                if (CameraDevice.takeCaptureFailure()) {
                    throw ImageCaptureException(ERROR_CAPTURE_FAILED, "Capture failed.", null)
                }
                // JPEG quality is 95 or 80 here, unlike CameraX, which encodes at 100 for
                // CAPTURE_MODE_MAXIMIZE_QUALITY and at 95 for CAPTURE_MODE_MINIMIZE_LATENCY.
                val quality = if (captureMode == CAPTURE_MODE_MAXIMIZE_QUALITY) 95 else 80
                camera.takeJpeg(targetRotation, options.metadata.isReversedHorizontal, quality)
            } catch (e: IOException) {
                throw ImageCaptureException(ERROR_CAPTURE_FAILED, "Capture failed: ${e.message}", e)
            } finally {
                flash?.clear()
            }
            val savedUri = save(options, jpeg)
            executor.execute { callback.onImageSaved(OutputFileResults(savedUri)) }
        } catch (e: ImageCaptureException) {
            executor.execute { callback.onError(e) }
        } catch (e: RuntimeException) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_UNKNOWN, "Capture failed: ${e.message}", e)) }
        }
    }

    private fun save(options: OutputFileOptions, jpeg: ByteArray): Uri {
        val resolver = options.contentResolver
        val uri = resolver.insert(options.saveCollection, options.contentValues)
            ?: throw ImageCaptureException(ERROR_FILE_IO, "Failed to insert a MediaStore URI.", null)
        try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("No output stream for $uri")
            out.use { it.write(jpeg) }
        } catch (e: IOException) {
            throw ImageCaptureException(ERROR_FILE_IO, "Failed to write the image to $uri.", e)
        }
        return uri
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val FLASH_MODE_SCREEN = 3

        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1

        const val ERROR_UNKNOWN = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_CAMERA_CLOSED = 3
        const val ERROR_INVALID_CAMERA = 4

        /** How long a capture waits for the screen flash to report onCompleted. */
        const val SCREEN_FLASH_TIMEOUT_MILLIS = 3000L
    }
}
