package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketState
import kotlinx.serialization.Serializable

/**
 * Serializable model object that stores the state of the timetable: its buckets, calendar views
 * and selected calendars
 */
@Serializable
data class TTStateModel(
        val buckets: HashMap<String, CalendarBucketState>,
        val calendarViews: CalendarViewsCacheState,
        val selectedCalendars: Map<String, Boolean>
)
