/*
 * Holds a year and a month, compared by value as a data class.
 */
package com.pelnobex.campusm.util.timetable.bucket

data class CalendarBucket(val year: Int, val month: Int)
