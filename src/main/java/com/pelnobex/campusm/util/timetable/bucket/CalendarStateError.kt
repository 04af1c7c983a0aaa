/*
 * Pairs an error message with a time value, serializable through kotlinx.serialization.
 */
package com.pelnobex.campusm.util.timetable.bucket

import kotlinx.serialization.Serializable

@Serializable
data class CalendarStateError(
    val time: Long,
    val message: String
)
