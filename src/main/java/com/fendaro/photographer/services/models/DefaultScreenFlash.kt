/*
 * Lights the subject by turning the activity window to full brightness for a CameraX screen-flash
 * capture, then restores the window afterwards. apply and clear both run their work on the main
 * executor. apply saves the current brightness and flags in originalValues before changing
 * anything, and clear reads them back. apply tells the listener it is done as soon as the window
 * is bright, or when an error occurs. If an expiration time is given, apply also schedules clear
 * and a second completion at that wall-clock moment. clear does nothing until apply has saved
 * values.
 */
package com.fendaro.photographer.services.models

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import timber.log.Timber

class DefaultScreenFlash(private val activity: Activity) : ImageCapture.ScreenFlash {

    /**
     * Snapshot of the window state taken just before brightening, so that clear can put it back.
     */
    private class OriginalValues(
        val brightness: Float,
        val flags: Int
    )

    /**
     * Stays null until apply has run on the main thread. It is overwritten on every apply.
     */
    private var originalValues: OriginalValues? = null

    override fun apply(expirationTimeMillis: Long, screenFlashListener: ImageCapture.ScreenFlashListener) {

        ContextCompat.getMainExecutor(activity).execute {
            try {
                this.originalValues =
                    OriginalValues(activity.window.attributes.screenBrightness, activity.window.attributes.flags)

                val lp = activity.window.attributes
                // 1f is the top of the screenBrightness range. Assigning the attributes back to
                // the window is what applies the change.
                lp.screenBrightness = 1f
                activity.window.attributes = lp
                // The listener is told the flash is ready right after the brightness is set,
                // without waiting for the display.
                screenFlashListener.onCompleted()

                // Zero means no expiry. Otherwise the delay is the wall-clock difference: an
                // expiration 3000 ms after now gives a 3000 ms delay.
                if (expirationTimeMillis != 0L) {
                    // Clear screenflash at expirationTimeMillis, a System.currentTimeMillis() time
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        clear()
                        screenFlashListener.onCompleted()
                    }, expirationTimeMillis - System.currentTimeMillis())
                }

            } catch (e: Exception) {
                Timber.e(e, "Camera light service: Error: Unable to activate screen flash")
                // Completion is still reported on failure, so the caller is not left waiting for a
                // listener call.
                screenFlashListener.onCompleted()
            }
        }
    }

    override fun clear() {
        ContextCompat.getMainExecutor(activity).execute {
            // Returns early when apply never stored values, so there is nothing to restore.
            val originalValues = this.originalValues ?: return@execute

            try {
                val lp = activity.window.attributes
                lp.screenBrightness = originalValues.brightness
                activity.window.attributes = lp

                activity.window.attributes.flags = originalValues.flags

            } catch (e: Exception) {
                Timber.e(e, "Camera light service: Error: Unable to clear screen flash")
            }
        }
    }

}
