/*
 * Holds a kotlinx-serializable snapshot of calendar cache status, including its calendars, last
 * error and staleness flag.
 */
package com.pelnobex.campusm.util.timetable.main

import kotlinx.serialization.Serializable

@Serializable
data class CalendarViewsCacheState(
    val lastUpdate: Long,
    val lastError: CalendarViewsCacheError?,
    val refreshFrequency: Long,
    val calendars: Collection<CalendarCache>,
    val isStale: Boolean,
)
