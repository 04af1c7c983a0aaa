/*
 * Serializable per-calendar record of last error, last update time and fetch flag.
 */
package com.pelnobex.campusm.util.timetable.bucket

import kotlinx.serialization.Serializable

@Serializable
data class CalendarState(
    val lastError: CalendarStateError?,
    val lastUpdated: Long,
    val fetching: Boolean
)
