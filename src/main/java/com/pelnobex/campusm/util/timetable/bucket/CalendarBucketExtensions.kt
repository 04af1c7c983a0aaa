/*
 * Reads and updates per-month timetable fetch state held by TTStateManager, with a CalendarBucket
 * naming the month. Single-bucket functions fetch the bucket's CalendarBucketState and inspect its
 * calendars map, keyed by calendar type. Collection functions combine those single-bucket answers
 * across several buckets. Writes go back through TTStateManager.updateState, and isStale also
 * marks a bucket stale in TTStateManager when it finds it out of date.
 */
package com.pelnobex.campusm.util.timetable.bucket

import com.pelnobex.campusm.util.timetable.main.TTStateManager
import com.pelnobex.campusm.util.timetable.util.getAbsoluteMonth
import com.pelnobex.campusm.util.timetable.util.getFirstDayOfMonth
import com.pelnobex.campusm.util.timetable.util.getLastDayOfMonth
import java.util.Calendar

/**
 * Year Y and month M give "Y:M"; getDatabaseKey puts the calendar type in front of it.
 */
val CalendarBucket.id: String
    get() {
        return "$year:$month"
    }

/**
 * Collections
 */

@JvmOverloads
fun Collection<CalendarBucket>.isFetching(calType: String? = null, defaultValue: Boolean = false): Boolean {
    var fetching = false
    forEach {
        // Once true, the short-circuiting || skips querying the remaining buckets, though forEach
        // still iterates them.
        fetching = fetching || it.isFetching(calType, defaultValue)
    }
    return fetching
}

@JvmOverloads
fun Collection<CalendarBucket>.lastError(calType: String? = null): String? {
    // First non-null message in collection iteration order, or null when no bucket has an error.
    return map { it.lastError(calType) }.firstOrNull({ it != null })
}

@JvmOverloads
fun Collection<CalendarBucket>.lastUpdated(calType: String? = null): Long {
    // Oldest update time across buckets; an empty collection yields 0.
    return map { it.lastUpdated(calType) }.minOrNull() ?: 0L
}

fun Collection<CalendarBucket>.hasData(): Boolean {
    // An empty collection counts as having data, because all over no elements is true.
    return all { it.hasData() }
}

fun Collection<CalendarBucket>.isStale(): Boolean {
    return any { it.isStale() }
}

/**
 * Singles
 */

fun CalendarBucket.getRangeStart(): Calendar {
    return Calendar.getInstance().apply {
        set(Calendar.MONTH, month)
        set(Calendar.YEAR, year)
    }.getFirstDayOfMonth()
}

fun CalendarBucket.getRangeEnd(): Calendar {
    return Calendar.getInstance().apply {
        set(Calendar.MONTH, month)
        set(Calendar.YEAR, year)
    }.getLastDayOfMonth()
}

fun CalendarBucket.getDatabaseKey(calType: String): String {
    return "$calType:$id"
}

fun CalendarBucket.toAbsoluteMonth(): Int {
    return getRangeStart().getAbsoluteMonth()
}

val CalendarBucket.bucketState: CalendarBucketState get() {
    return TTStateManager.getBucketState(this)
}

/**
 * The state is read, its calendars map changed, then passed back to updateState so TTStateManager
 * records the change.
 */
fun CalendarBucket.setCalendarData(calType: String, data: CalendarState) {
    val bucketState = this.bucketState
    bucketState.calendars[calType] = data
    TTStateManager.updateState(this, bucketState)
}

@JvmOverloads
fun CalendarBucket.lastUpdated(calendar: String? = null, defaultValue: Long = 0L): Long {
    val bucketState = this.bucketState
    var lastUpdated = defaultValue
    if (calendar == null) {
        if (bucketState.calendars.values.isNotEmpty()) {
            val times = bucketState.calendars.values.map { it.lastUpdated }
            // The oldest time among all calendars wins, so one outdated calendar makes the whole
            // bucket look old.
            lastUpdated = times.minOrNull() ?: lastUpdated
        }
    } else {
        lastUpdated = bucketState.calendars[calendar]?.lastUpdated ?: lastUpdated
    }
    return lastUpdated
}

fun CalendarBucket.lastError(calendarType: String?): String? {
    val bucketState = this.bucketState
    var lastError: String? = null
    if (calendarType == null) {
        // The first calendar with an error decides the result
        bucketState.calendars.forEach {
            if (it.value.lastError != null) {
                // This return leaves lastError itself, not just the forEach lambda, because
                // forEach is inline.
                return it.value.lastError?.message
            }
        }
    } else {
        lastError = bucketState.calendars[calendarType]?.lastError?.message
    }
    return lastError
}

fun CalendarBucket.isFetching(calType: String? = null, defaultValue: Boolean = false): Boolean {
    val bucketState = this.bucketState
    if (calType == null) {
        var fetching = false
        bucketState.calendars.forEach {
            fetching = fetching || it.value.fetching
        }
        return fetching
    } else {
        return bucketState.calendars[calType]?.fetching ?: defaultValue
    }
}

fun CalendarBucket.isStale(): Boolean {
    val bucketState = this.bucketState
    // A stored stale flag skips the time and error checks entirely.
    if (bucketState.isStale) {
        return bucketState.isStale
    }
    val now = Calendar.getInstance().timeInMillis
    val updateFrequency = TTStateManager.getUpdateFrequency()
    var stale = false
    bucketState.calendars.forEach {
        // With lastUpdated 1000 and an update frequency of 500, the calendar is stale from now
        // 1501 onward; a recorded error makes it stale regardless of time.
        stale = stale || now > it.value.lastUpdated + updateFrequency || it.value.lastError != null
    }
    if (stale) {
        // Recording the flag lets later calls return early at the stored check above.
        TTStateManager.markBucketStale(this)
    }
    return stale
}

fun CalendarBucket.hasData(): Boolean {
    val bucketState = this.bucketState
    if (bucketState.calendars.isEmpty()) {
        return true
    }
    var hasData = true
    bucketState.calendars.forEach {
        // A lastUpdated of 0 means that calendar has never been updated.
        hasData = hasData && it.value.lastUpdated > 0L
    }
    return hasData
}
