/*
 * Builds the day, week and month boundaries the timetable screens query with, and converts dates
 * to and from the services' text form. Week edges all come from getStartOfWeek, which the
 * end-of-week, week-list and range helpers build on, so they follow the Calendar's own first
 * weekday. Boundaries run from 00:00:00.000 to 23:59:59.999 in the given Calendar's time zone.
 */
package com.pelnobex.campusm.util.timetable.util

import com.pelnobex.campusm.Dbg
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date helpers of the timetable engine. None of them changes the Calendar it is given: each one
 * works on a copy.
 */

private const val logTag = "TTCalendarUtil"

/**
 * The format the services expect, e.g. "2024-05-01T10:00:00+0100"; PersonalizationConfigManager
 * reads the stored value back with the same pattern.
 */
private const val serviceFormat = "yyyy-MM-dd'T'HH:mm:ssZ"

/**
 * clone keeps the time zone, locale and first weekday, which the week helpers depend on.
 */
private fun Calendar.copy(): Calendar = clone() as Calendar

/**
 * atMidnight and atEndOfDay change the receiver and return it, so this file only ever applies them
 * to a copy.
 */
private fun Calendar.atMidnight(): Calendar = apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Ending at 999 ms keeps the end inside the same day, so an inclusive range never reaches the next
 * midnight.
 */
private fun Calendar.atEndOfDay(): Calendar = apply {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
}

/**
 * Months counted from year 0, e.g. January 2025 gives 2025 * 12 + 0 = 24300;
 * CalendarBucketUtil.fromAbsoluteMonth turns it back into year and month.
 */
fun getAbsoluteMonth(cal: Calendar): Int {
    return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)
}

/**
 * Same as getAbsoluteMonth(this); the JVM name differs so both forms can live in this file.
 */
@JvmName("getAbsoluteMonthOf")
fun Calendar.getAbsoluteMonth(): Int = getAbsoluteMonth(this)

/**
 * Day 1 of this calendar's month at 00:00:00.000.
 */
fun Calendar.getFirstDayOfMonth(): Calendar {
    return copy().apply {
        set(Calendar.DAY_OF_MONTH, 1)
    }.atMidnight()
}

/**
 * Last day of this calendar's month at 23:59:59.999. The day is set to 1 first, so a day of
 * month that the month does not have (the 31st set on a 30-day month) cannot roll into the next.
 */
fun Calendar.getLastDayOfMonth(): Calendar {
    return copy().apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
    }.atEndOfDay()
}

fun getMidnight(cal: Calendar): Calendar = cal.copy().atMidnight()

fun getEndOfDay(cal: Calendar): Calendar = cal.copy().atEndOfDay()

/**
 * First day of the week (the calendar's own first weekday, which follows the locale) at
 * 00:00:00.000.
 */
fun getStartOfWeek(cal: Calendar): Calendar {
    val start = cal.copy().atMidnight()
    // The number of days back to the week's first day, wrapped into 0..6. With Monday first,
    // Wednesday gives (4 - 2 + 7) % 7 = 2 and Sunday gives (1 - 2 + 7) % 7 = 6.
    val daysBack = (start.get(Calendar.DAY_OF_WEEK) - start.firstDayOfWeek + 7) % 7
    // A negative count added to DAY_OF_MONTH rolls back across month and year edges as needed.
    start.add(Calendar.DAY_OF_MONTH, -daysBack)
    return start
}

/**
 * Last day of the week at 23:59:59.999, six days after getStartOfWeek.
 */
fun getEndOfWeek(cal: Calendar): Calendar {
    return getStartOfWeek(cal).apply {
        // Adding days keeps the wall-clock time across a daylight-saving change, and atEndOfDay
        // then sets the time anyway.
        add(Calendar.DAY_OF_MONTH, 6)
    }.atEndOfDay()
}

/**
 * The same time of day seven days later.
 */
fun getDateNextWeek(cal: Calendar): Calendar {
    return cal.copy().apply {
        add(Calendar.DAY_OF_MONTH, 7)
    }
}

/**
 * The seven days of the week of cal, in order, each at midnight.
 */
fun getWeekViewAsList(cal: Calendar): Collection<Calendar> {
    val start = getStartOfWeek(cal)
    // Each day is added to a fresh copy of start, so start stays on the first day for every step.
    return (0 until 7).map { day ->
        start.copy().apply { add(Calendar.DAY_OF_MONTH, day) }
    }
}

/**
 * The week of cal, from its first day at midnight to its last day at 23:59:59.999.
 */
fun getRangeForWeekView(cal: Calendar): Pair<Calendar, Calendar> {
    return getStartOfWeek(cal) to getEndOfWeek(cal)
}

/**
 * The whole weeks that cover the month of cal, as a month view shows them; with cal set to today
 * the current week is always inside.
 */
fun getStartupRange(cal: Calendar): Pair<Calendar, Calendar> {
    // For example, with Monday first and a month whose 1st is a Wednesday, the range begins on the
    // Monday two days earlier. It ends on the Sunday on or after the month's last day.
    return getStartOfWeek(cal.getFirstDayOfMonth()) to getEndOfWeek(cal.getLastDayOfMonth())
}

/**
 * From the start of the day of cal through the end of its week, for the home screen's calendar
 * data.
 */
fun getHomeScreenRange(cal: Calendar): Pair<Calendar, Calendar> {
    // On the week's last day this range covers only that one day.
    return getMidnight(cal) to getEndOfWeek(cal)
}

/**
 * Reads the Long as milliseconds since the epoch, in the default time zone and locale.
 */
fun Long.toCalendar(): Calendar {
    return Calendar.getInstance().also {
        it.timeInMillis = this
    }
}

fun toServiceString(cal: Calendar): String {
    // Locale.UK keeps the digits ASCII whatever the device language. The format takes the
    // Calendar's zone, so the written offset is that zone's, e.g. "+0100".
    val format = SimpleDateFormat(serviceFormat, Locale.UK)
    format.timeZone = cal.timeZone
    return format.format(cal.time)
}

fun Date.toServiceString(): String {
    // Unlike the Calendar form, this uses the device's default time zone for both the time and the
    // offset.
    return SimpleDateFormat(serviceFormat, Locale.UK).format(this)
}

/**
 * Reads a date the services send: "2024-05-01T10:00:00+01:00", "...+0100", "...Z", with or
 * without fractional seconds; without a zone it is local time, and a plain "2024-05-01" is local
 * midnight. Null, blank or unreadable input gives null.
 */
fun String?.convertDateString(): Date? {
    if (this.isNullOrBlank()) {
        return null
    }
    // For example, "...T10:00:00.500+01:00" becomes "...T10:00:00+0100", and a trailing "Z"
    // becomes "+0000", so one pattern ending in Z reads all three zone styles.
    val normalised = trim()
        .replace(Regex("\\.\\d+"), "")
        .replace(Regex("Z$"), "+0000")
        .replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
    // Order matters: DateFormat.parse accepts trailing text, so a shorter pattern would read a
    // zoned string and drop its offset; the zoned pattern therefore goes first.
    val patterns = arrayOf(serviceFormat, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
    for (pattern in patterns) {
        try {
            val format = SimpleDateFormat(pattern, Locale.UK)
            // Strict parsing rejects impossible fields such as month 13 instead of rolling them
            // into the next year.
            format.isLenient = false
            return format.parse(normalised) ?: continue
        } catch (ex: ParseException) {
            // try the next, shorter pattern
        }
    }
    Dbg.w(logTag, "error parsing date: $this")
    return null
}
