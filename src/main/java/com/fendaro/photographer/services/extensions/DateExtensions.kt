package com.fendaro.photographer.services.extensions

import java.util.Calendar
import java.util.Date

/**
 * Uses the default time zone and keeps wall-clock time, so a day across a daylight-saving change
 * may not be 24 hours. Negative values move backward and roll across years.
 */
fun Date.offsetByDays(days: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.DAY_OF_YEAR, days)
    return calendar.time
}

fun Date.offsetByHours(hours: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.HOUR, hours)
    return calendar.time
}

fun Date.offsetBySeconds(seconds: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.SECOND, seconds)
    return calendar.time
}

fun Date.offsetByMillis(millis: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.MILLISECOND, millis)
    return calendar.time
}

val Date.yearsPassedSince: Int
    get() {
        return this.yearsPassedTo(Date())
    }

/**
 * Counts full years: Dec 31 to the next Jan 1 gives 0, and Mar 1 to Mar 1 of the next year gives 1.
 */
fun Date.yearsPassedTo(date: Date): Int {
    if (this == Date(Long.MIN_VALUE)) return Int.MAX_VALUE // this is a date place holder and can shortcut
    val startCalendar = Calendar.getInstance()
    startCalendar.time = this
    val endCalendar = Calendar.getInstance()
    endCalendar.time = date
    val years = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)
    // A last year that has not run its full length is not counted.
    endCalendar.add(Calendar.YEAR, -years)
    return if (endCalendar.before(startCalendar)) years - 1 else years
}

val Date.monthsPassedSince: Int
    get() {
        return this.monthsPassedTo(Date())
    }

/**
 * Counts full months: Jan 31 to Feb 1 gives 0, and Jan 5 to Mar 5 of the next year gives 14.
 */
fun Date.monthsPassedTo(date: Date): Int {
    if (this == Date(Long.MIN_VALUE)) return Int.MAX_VALUE // this is a date place holder and can shortcut
    val startCalendar = Calendar.getInstance()
    startCalendar.time = this
    val endCalendar = Calendar.getInstance()
    endCalendar.time = date
    val months = (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 12 + (endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH))
    // A last month that has not run its full length is not counted.
    endCalendar.add(Calendar.MONTH, -months)
    return if (endCalendar.before(startCalendar)) months - 1 else months
}

val Date.daysPassedSince: Int
    get() {
        return this.daysPassedTo(Date())
    }

/**
 * Divides elapsed milliseconds and truncates toward zero: 36 hours gives 1, and a later receiver
 * gives a negative count.
 */
fun Date.daysPassedTo(date: Date): Int {
    if (this == Date(Long.MIN_VALUE)) return Int.MAX_VALUE // this is a date place holder and can shortcut
    return ((date.time - this.time) / (1000 * 60 * 60 * 24)).toInt()
}

val Date.hoursPassedSince: Int
    get() {
        return this.hoursPassedTo(Date())
    }

fun Date.hoursPassedTo(date: Date): Int {
    if (this == Date(Long.MIN_VALUE)) return Int.MAX_VALUE // this is a date place holder and can shortcut
    return ((date.time - this.time) / (1000 * 60 * 60)).toInt()
}

val Date.minutesPassedSince: Int
    get() {
        return this.minutesPassedTo(Date())
    }

fun Date.minutesPassedTo(date: Date): Int {
    if (this == Date(Long.MIN_VALUE)) return Int.MAX_VALUE // this is a date place holder and can shortcut
    return ((date.time - this.time) / (1000 * 60)).toInt()
}

val Date.secondsPassedSince: Int
    get() {
        return this.secondsPassedTo(Date())
    }

fun Date.secondsPassedTo(date: Date): Int {
    if (this == Date(Long.MIN_VALUE)) return Int.MAX_VALUE // this is a date place holder and can shortcut
    return ((date.time - this.time) / 1000).toInt()
}

/**
 * Tries the coarsest unit first, so years and months are full calendar years and months. Smaller
 * units come from elapsed time. A future date gives no positive unit and ends at "a moment ago".
 */
fun Date.timeAgoSinceDate(): String {
    val currentDate = Date()

    val yearsPassed = yearsPassedTo(currentDate)
    if (yearsPassed > 0) {
        return if (yearsPassed == 1)  {
            "$yearsPassed year ago"
        } else {
            "$yearsPassed years ago"
        }
    }

    val monthsPassed = monthsPassedTo(currentDate)
    if (monthsPassed > 0) {
        return if (monthsPassed == 1) {
            "$monthsPassed month ago"
        } else {
            "$monthsPassed months ago"
        }
    }

    val daysPassed = daysPassedTo(currentDate)
    if (daysPassed > 0) {
        return if (daysPassed == 1) {
            "$daysPassed day ago"
        } else {
            "$daysPassed days ago"
        }
    }

    val hoursPassed = hoursPassedTo(currentDate)
    if (hoursPassed > 0) {
        return if (hoursPassed == 1) {
            "$hoursPassed hour ago"
        } else {
            "$hoursPassed hours ago"
        }
    }

    // Kept as a Long, so it is compared with 1L.
    val minutesPassed = ((currentDate.time - this.time) / (1000 * 60))
    if (minutesPassed > 0) {
        return if (minutesPassed == 1L) {
            "$minutesPassed minute ago"
        } else {
            "$minutesPassed minutes ago"
        }
    }

    return "a moment ago"
}
