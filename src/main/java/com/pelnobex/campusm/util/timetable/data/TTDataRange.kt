/*
 * Pairs a calendar type with a start and end, used to select events.
 */
package com.pelnobex.campusm.util.timetable.data

import java.util.Calendar

data class TTDataRange(
    val calType: String,
    val rangeStart: Calendar,
    val rangeEnd: Calendar
)
