/*
 * Models a photo capture interval in milliseconds as a serializable preference value, with a fixed
 * catalogue of predefined intervals in the companion object. Any value that is not in the
 * catalogue lists is marked as custom. Classification properties split intervals into bands by
 * comparing them with catalogue entries, and those bands choose the icon and summary wording. The
 * text getters derive seconds, minutes and hours from the same millisecond value, use the largest
 * unit that stays under its next threshold, and format the number with formatNumber.
 * displayableText routes each TextContext to one of these representations.
 */
package com.fendaro.photographer.services.models.preferences

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AvTimer
import androidx.compose.material.icons.outlined.CrueltyFree
import androidx.compose.ui.graphics.vector.ImageVector
import com.fendaro.photographer.services.extensions.displayableTimeIntervalFromMillis
import com.fendaro.photographer.services.models.TextContext
import com.fendaro.photographer.services.models.UserPreferenceDisplayable
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * The primary constructor is private, so outside code uses the secondary one, which sets isCustom
 * by exact Double equality against bursts and normals only. For example, 33.3333333333 and
 * 900000.0 both come out custom, because burst30fps and normal15m are in neither list.
 */
@Serializable
data class Frequency private constructor(val milliseconds: Double, val isCustom: Boolean) : UserPreferenceDisplayable {

    // A frequency is custom unless it matches one of the predefined bursts or normals
    constructor(milliseconds: Double) : this(
        milliseconds,
        (bursts + normals).none { it.milliseconds == milliseconds }
    )

    /**
     * The entries below call the private constructor because the public one reads bursts and
     * normals, which are not yet assigned while these entries are being built.
     */
    companion object {
        // Burst intervals are 1000 divided by the frame rate, kept to ten decimals, so
        // millisToFPS(16.6666666667) rounds back to 60.
        val burst60fps = Frequency(16.6666666667, false)
        val burst30fps = Frequency(33.3333333333, false)
        val burst24fps = Frequency(41.6666666667, false)
        val burst15fps = Frequency(66.6666666667, false)
        val burst10fps = Frequency(100.0, false)
        val burst5fps = Frequency(200.0, false)
        val normal0_5fps = Frequency(500.0, false)
        val normal1s = Frequency(1000.0, false)
        val normal2s = Frequency(2000.0, false)
        val normal3s = Frequency(3000.0, false)
        val normal5s = Frequency(5000.0, false)
        val normal10s = Frequency(10000.0, false)
        val normal30s = Frequency(30000.0, false)
        val normal1m = Frequency(60000.0, false)
        val normal5m = Frequency(300000.0, false)
        val normal15m = Frequency(900000.0, false)
        val normal30m = Frequency(1.8E6, false)
        val normal1h = Frequency(3.6E6, false)
        val bursts = listOf(burst24fps, burst10fps, burst5fps)
        val normals =
            listOf(normal0_5fps, normal1s, normal2s, normal3s, normal5s, normal10s, normal30s, normal1m, normal5m, normal1h)

        // An index outside the slider list falls back to defaultNormal, so -1 or 7 give 2000 ms,
        // and 0 gives burst24fps.
        fun makeFromOnboardingSliderIndex(index: Int): Frequency {
            return onboardingSliderValues.getOrNull(index) ?: defaultNormal
        }

        val onboardingSliderValues = listOf(burst24fps, normal0_5fps, normal1s, normal2s, normal3s, normal5s, normal1m)
        val defaultBurst = burst24fps
        val defaultNormal = normal2s
        val defaultVideo = burst30fps
        val appleWatchSampling = burst15fps // 15 fps
        val seriousPressureVideo = burst24fps // 24 fps
        val criticalPressureVideo = burst10fps // 10 fps
        val minFrequencyForAutoFlashInsteadOfTorch = normal3s // 3000ms
        val minFrequencyForBeforeEachPhotoSound = normal2s
    }

    /**
     * Intervals under 500 ms get the CrueltyFree icon, and all others get AvTimer.
     */
    override val icon: ImageVector
        get() = when {
            this.isBurst -> Icons.Outlined.CrueltyFree
            this.isSlowNormal -> Icons.Outlined.AvTimer
            else -> Icons.Outlined.AvTimer
        }

    /**
     * BIG_CIRCLE_BUTTON shows a fixed label that does not depend on the interval, and DEBUG reuses
     * the short form.
     */
    override fun displayableText(context: TextContext): String = when (context) {
        TextContext.BIG_CIRCLE_BUTTON -> "TIMER"
        TextContext.GRID_BUTTON -> mediumTextRepresentation
        TextContext.BOTTOM_MENU,
        TextContext.SHORT_TEXT -> shortTextRepresentation
        TextContext.LONG_TEXT -> longTextRepresentation
        TextContext.DEBUG -> shortTextRepresentation
    }

    /**
     * True below 3000 ms, so 2000 ms counts as too fast and 3000 ms does not.
     */
    val isTooFastToEnableQuickFlash: Boolean
        get() = milliseconds < minFrequencyForAutoFlashInsteadOfTorch.milliseconds

    val id: Double get() = milliseconds
    /**
     * The bands are: burst below 500 ms, normal-non-timelapse from 500 to under 30000, timelapse
     * from 30000, and slow from 300000. Timelapse needs no isNormal check because 30000 is already
     * above the burst bound.
     */
    val isBurst: Boolean get() = milliseconds < normal0_5fps.milliseconds
    val isNormal: Boolean get() = !isBurst
    val isNormalNonTimelapse: Boolean get() = isNormal && milliseconds < normal30s.milliseconds
    val isSlowNormal: Boolean get() = isNormal && milliseconds >= normal5m.milliseconds
    val isTimelapse: Boolean get() = milliseconds >= normal30s.milliseconds

    val fps: Int get() = millisToFPS(milliseconds)

    val inMillis: Double get() = milliseconds
    val inSeconds: Double get() = milliseconds / 1000

    // very short texts
    val shortTextRepresentation: String
        get() {
            val seconds = inSeconds
            val minutes = seconds / 60
            val hours = minutes / 60
            return when (this) {
                // Data class equality matches any 500.0 value that is not custom. Without this
                // branch it would print "500ms". As an example, 90000 ms gives 90 seconds and 1.5
                // minutes, so the result is "1.5m".
                normal0_5fps -> "0.5s" // special case
                else -> when {
                    milliseconds < 1000 -> "${formatNumber(milliseconds)}ms"
                    seconds < 60 -> "${formatNumber(seconds)}s"
                    minutes < 60 -> "${formatNumber(minutes)}m"
                    else -> "${formatNumber(hours)}h"
                }
            }
        }

    val mediumTextRepresentation: String
        get() {
            val seconds = inSeconds
            val minutes = seconds / 60
            val hours = minutes / 60
            return when (this) {
                // Uses the same thresholds as the short form, but with spaced, longer units, so
                // 1.8E6 gives "30 min".
                normal0_5fps -> "0.5 sec"
                else -> when {
                    milliseconds < 1000 -> "${formatNumber(milliseconds)} ms"
                    seconds < 60 -> "${formatNumber(seconds)} sec"
                    minutes < 60 -> "${formatNumber(minutes)} min"
                    else -> "${formatNumber(hours)} hour"
                }
            }
        }

    private val longTextRepresentation: String
        get() = milliseconds.displayableTimeIntervalFromMillis()

    val tutorialStyleTextRepresentation: List<String>
        get() = when (this) {
            // Integer division truncates, so 1500 ms becomes one second and 90000 ms becomes one
            // minute. When the count is one, the middle slot is an empty string.
            normal0_5fps -> listOf("every", "0.5", "second")
            else -> when {
                milliseconds < 1000 -> listOf("using burst mode")
                else -> {
                    val seconds = (milliseconds / 1000).toInt()
                    if (seconds == 1) {
                        listOf("every", "", "second")
                    } else if (seconds < 60) {
                        listOf("every", "$seconds", "seconds")
                    } else {
                        val minutes = seconds / 60
                        if (minutes == 1) {
                            listOf("every", "", "minute")
                        } else if (minutes < 60) {
                            listOf("every", "$minutes", "minutes")
                        } else {
                            val hours = minutes / 60
                            if (hours == 1) listOf("every", "", "hour") else listOf("every", "$hours", "hours")
                        }
                    }
                }
            }
        }

    /**
     * Rounds half up, so 2000 ms gives 1 fps and 3000 ms gives 0.
     */
    fun millisToFPS(millis: Double): Int {
        return (1000.0 / millis).roundToInt()
    }

    // "every 30 seconds", "every minute"
    val suffixStyleTextRepresentation: String
        get() {
            val seconds = inSeconds
            val minutes = seconds / 60
            val hours = minutes / 60
            return when (this) {
                // Intervals under one second all read "every second", because burst text states
                // photos per second instead. A count of exactly 1.0 is dropped through
                // filterNotNull, so 60000 gives "every minute" and 1500 gives "every 1.5 seconds".
                Frequency.normal0_5fps -> "every 0.5 second"
                else -> when {
                    milliseconds < 1000 -> "every second"
                    seconds < 60 -> listOf("every", if (seconds == 1.0) null else formatNumber(seconds), "second${if (seconds == 1.0) "" else "s"}").filterNotNull().joinToString(" ")
                    minutes < 60 -> listOf("every", if (minutes == 1.0) null else formatNumber(minutes), "minute${if (minutes == 1.0) "" else "s"}").filterNotNull().joinToString(" ")
                    else -> listOf("every", if (hours == 1.0) null else formatNumber(hours), "hour${if (hours == 1.0) "" else "s"}").filterNotNull().joinToString(" ")
                }
            }
        }

    val onboardingSummary: String
        get() = when {
            // For example, burst24fps reads "Takes 24 photos in every second.", and normal2s reads
            // "Takes a high-quality photo in every 2 seconds."
            this.isBurst -> "Takes $fps photos in every second."
            else -> "Takes a high-quality photo in $suffixStyleTextRepresentation."
        }

    /**
     * A count of 0 means capture runs until stopped, and a count of 1 overrides the interval
     * wording. For example, burst24fps with 5 reads "Takes 24 photos every second. Stops after 5."
     */
    fun fpsSummary(numberOfImages: Int): String = when {
        numberOfImages == 1 -> "Takes a photo."
        this.isBurst -> if (numberOfImages == 0) {
            "Takes ${millisToFPS(milliseconds)} photos $suffixStyleTextRepresentation until stopped."
        } else {
            "Takes ${millisToFPS(milliseconds)} photos $suffixStyleTextRepresentation. Stops after $numberOfImages."
        }

        else -> if (numberOfImages == 0) {
            "Takes a photo $suffixStyleTextRepresentation until stopped."
        } else {
            "Takes a photo $suffixStyleTextRepresentation. Stops after $numberOfImages."
        }
    }

    /**
     * Whole values print with no decimals and others with one, so 16.6666666667 gives "16.7".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatNumber(number: Double): String {
        return if (number % 1.0 == 0.0) {
            String.format("%.0f", number)
        } else {
            String.format("%.1f", number)
        }
    }

    /**
     * Strictly greater than 1.5 times this interval, so for 2000 ms, 3000 gives false and 3001
     * gives true.
     */
    fun isWayFasterThan(otherFrequencyInMillis: Double): Boolean {
        return otherFrequencyInMillis > milliseconds * 1.5
    }

    /**
     * Both thresholds return fixed catalogue entries whatever this instance's interval is.
     */
    val minFrequencyToShowNextShotIndicator: Frequency
        get() = normal0_5fps

    val minFrequencyToShowCapturedPhotoPreview: Frequency
        get() = normal2s
}
