/*
 * Serializable snapshot of one bucket: staleness, calendar states keyed by string, last update
 * time and fetch flag.
 */
package com.pelnobex.campusm.util.timetable.bucket

import kotlinx.serialization.Serializable

@Serializable
data class CalendarBucketState(val isStale:Boolean,
                               val calendars: HashMap<String, CalendarState>,
                               val lastUpdated: Long,
                               val fetching: Boolean)
