/*
 * Formats Double values for display. Millisecond durations become day, hour, minute and second
 * parts, or one string of those parts joined with spaces. Large counts get K, M or B suffixes. A
 * shared rounding helper trims results to one decimal.
 */
package com.fendaro.photographer.services.extensions

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Example: 90061000 ms gives ["1 day", "1 hour", "1 minute", "1 second"]. Zero parts are skipped,
 * and values under one second are shown in milliseconds, except 500 ms: "0.5 second", as
 * Frequency's other texts show that interval.
 */
fun Double.displayableTimeIntervalComponentsFromMillis(): List<String> {
    // Only exactly 500.0 matches, so 499.9 falls through to the millisecond branch.
    if (this == 500.0) return listOf("0.5 second")
    if (this < 1000) {
        val rounded = this.rounded(1)
        val whole = this.toInt()
        // Values at or below 1, negatives included, are truncated and kept singular, so 0.7 gives
        // "0 millisecond".
        return if (this <= 1) {
            listOf("$whole millisecond")
        } else {
            // Drop the decimal part when rounding leaves a whole number
            listOf("${if (rounded == whole.toDouble()) whole.toString() else rounded.toString()} milliseconds")
        }
    }

    val components = mutableListOf<String>()
    // Each unit is a fractional running total, truncated and then reduced modulo the next unit.
    // For example, 3725000 ms gives "1 hour", "2 minutes" and "5 seconds".
    val seconds = (this / 1000)
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = (hours / 24).toInt()

    if (days > 0) {
        val daysComp = "$days ${if (days == 1) "day" else "days"}"
        components.add(daysComp)
    }

    val remainingHours = hours.toInt() % 24
    if (remainingHours > 0) {
        val hoursComp = "$remainingHours ${if (remainingHours == 1) "hour" else "hours"}"
        components.add(hoursComp)
    }

    val remainingMinutes = minutes.toInt() % 60
    if (remainingMinutes > 0) {
        val minutesComp = "$remainingMinutes ${if (remainingMinutes == 1) "minute" else "minutes"}"
        components.add(minutesComp)
    }

    val remainingSeconds = seconds.toInt() % 60
    if (remainingSeconds > 0) {
        val secondsComp = "$remainingSeconds ${if (remainingSeconds == 1) "second" else "seconds"}"
        components.add(secondsComp)
    }

    // Leftover milliseconds above a whole second are dropped, so 1000.5 gives only "1 second".
    return components
}

fun Double.displayableTimeIntervalFromMillis(): String {
    return displayableTimeIntervalComponentsFromMillis().joinToString(" ")
}

/**
 * Picks a scale by magnitude, then rounds to one decimal and drops a trailing ".0". For example,
 * 1500 gives "1.5K" and 2000000 gives "2M".
 */
fun Double.shortened(): String {
    val (value, suffix) = when {
        this < 1000 -> {
            this to ""
        }

        this < 1000000 -> {
            this / 1000 to "K"
        }

        this < 1000000000 -> {
            this / 1000000 to "M"
        }

        else -> {
            this / 1000000000 to "B"
        }
    }
    val rounded = value.rounded(1)
    val whole = value.toInt()
    return "${if (rounded == whole.toDouble()) whole.toString() else rounded.toString()}$suffix"
}

/**
 * Takes the first character of the text form, so a negative value gives "-".
 */
fun Double.firstDigitAsString(): String? {
    return this.toString().firstOrNull()?.toString()
}

/**
 * Scales by 10^places, rounds with roundToInt (ties go up), then scales back, so 2.345 at one
 * place gives 2.3.
 */
fun Double.rounded(places: Int): Double {
    val multiplier = 10.0.pow(places)
    return (this * multiplier).roundToInt() / multiplier
}
