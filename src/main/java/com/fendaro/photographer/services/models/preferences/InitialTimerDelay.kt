/*
 * Defines the fixed set of start delays offered before capture begins. Each option carries a raw
 * seconds value, from which it derives its icon, its texts for each display context, the timing
 * used for the wait, and whether it belongs to the time-based and wait-based groups. The guide
 * option stores 1000 as its seconds but inSeconds treats it as a zero wait, and it is left out of
 * both groups. Callers should therefore use inSeconds or inMillis, not seconds, for timing.
 */
package com.fendaro.photographer.services.models.preferences

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.ui.graphics.vector.ImageVector

import com.fendaro.photographer.services.extensions.displayableTimeIntervalFromMillis
import com.fendaro.photographer.services.models.TextContext
import com.fendaro.photographer.services.models.UserPreferenceDisplayable

import kotlinx.serialization.Serializable

@Serializable
enum class InitialTimerDelay(val seconds: Int): UserPreferenceDisplayable {
    NO_DELAY(0),
    DELAY_3SEC(3),
    DELAY_5SEC(5),
    DELAY_10SEC(10),
    DELAY_15SEC(15),
    DELAY_30SEC(30),
    DELAY_60SEC(60),
    CENTER_GUIDE(1000),
    ;

    /**
     * No delay gets the radio-button icon, and delays up to ten seconds (3, 5 and 10) get the
     * bottom hourglass. Everything longer gets the top hourglass, including the guide option,
     * because its raw value of 1000 exceeds ten.
     */
    override val icon: ImageVector
        get() = if (isInstant) {
            Icons.Outlined.RadioButtonChecked
        } else if (seconds <= DELAY_10SEC.seconds) {
            Icons.Outlined.HourglassBottom
        } else {
            Icons.Outlined.HourglassTop
        }

    override fun displayableText(context: TextContext): String {
        // The when covers every TextContext, so adding a context stops compilation here until it
        // is mapped; short text and debug share one form, as do grid and long text.
        return when (context) {
            TextContext.BIG_CIRCLE_BUTTON -> bigSelectorTitle
            TextContext.GRID_BUTTON -> selectorButtonTitleRepresentation
            TextContext.BOTTOM_MENU -> submenuToolbarTitleRepresentation
            TextContext.SHORT_TEXT -> this.debugDescription
            TextContext.LONG_TEXT -> selectorButtonTitleRepresentation
            TextContext.DEBUG -> this.debugDescription
        }
    }

    /**
     * This is the value used for timing: the guide option yields 0 here rather than its raw 1000,
     * so it starts with no wait.
     */
    val inSeconds: Int
        get() = when (this) {
            NO_DELAY -> 0
            CENTER_GUIDE -> 0
            else -> this.seconds
        }

    /**
     * Example: DELAY_15SEC gives 15 * 1000.0 = 15000.0 milliseconds.
     */
    val inMillis: Double
        get() {
            return inSeconds * 1000.0
        }

    val debugDescription: String
        get() =  when (this) {
            // Values under a minute print as seconds and the rest as whole minutes, so DELAY_30SEC
            // gives "30s" and DELAY_60SEC gives "1m".
            NO_DELAY -> if (seconds == 0) "INSTANT" else if (seconds < 60) "${seconds}s" else "${seconds / 60}m"
            CENTER_GUIDE -> "GUIDE"
            else -> if (seconds == 0) "INSTANT" else if (seconds < 60) "${seconds}s" else "${seconds / 60}m"
        }

    val submenuToolbarTitleRepresentation: String
        get() = when (this) {
            NO_DELAY -> if (seconds == 0) "INSTANT" else "WAIT"
            CENTER_GUIDE -> "GUIDE"
            else -> if (seconds == 0) "INSTANT" else "WAIT"
        }

    val selectorButtonTitleRepresentation: String
        get() = when (this) {
            // This follows the same split as the debug form, so DELAY_60SEC reads "1 min" and
            // DELAY_5SEC reads "5 sec".
            NO_DELAY -> if (seconds == 0) "Instant" else if (seconds < 60) "$seconds sec" else "${seconds / 60} min"
            CENTER_GUIDE -> "Center guide"
            else -> if (seconds == 0) "Instant" else if (seconds < 60) "$seconds sec" else "${seconds / 60} min"
        }

    /**
     * The wait text is built from the raw seconds converted to milliseconds, so a 30 second delay
     * is passed as 30000.0 to the formatting extension.
     */
    val footer: String
        get() = when (this) {
            NO_DELAY -> "Starts to capture immediately."
            CENTER_GUIDE -> "Audio guides you to the center before starting to capture. Turn up the volume!"
            else -> "Waits ${(seconds * 1000.0).displayableTimeIntervalFromMillis()} before starting to capture."
        }

    private val bigSelectorTitle: String
        get()= when (this) {
            NO_DELAY -> if (seconds == 0) "INSTANT" else "WAIT"
            CENTER_GUIDE -> "CENTER GUIDE"
            else -> if (seconds == 0) "INSTANT" else "WAIT"
        }

    val isTimeBased: Boolean
        get() = Companion.timeBased.contains(this)

    val isWaitBased: Boolean
        get() = Companion.waitBased.contains(this)

    val isInstant: Boolean
        get() = this == NO_DELAY

    companion object {
        /**
         * NO_DELAY is time-based but not wait-based, and CENTER_GUIDE is in neither list, so
         * isTimeBased and isWaitBased are both false for it.
         */
        val timeBased: List<InitialTimerDelay> =
            listOf(NO_DELAY, DELAY_3SEC, DELAY_5SEC, DELAY_10SEC, DELAY_15SEC, DELAY_30SEC, DELAY_60SEC)
        val waitBased: List<InitialTimerDelay> =
            listOf(DELAY_3SEC, DELAY_5SEC, DELAY_10SEC, DELAY_15SEC, DELAY_30SEC, DELAY_60SEC)
        val defaultTimeBasedValue: InitialTimerDelay = DELAY_5SEC
    }
}
