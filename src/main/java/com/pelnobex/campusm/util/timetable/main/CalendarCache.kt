/*
 * Holds a calendar type string and its description as one serializable value.
 */
package com.pelnobex.campusm.util.timetable.main

import kotlinx.serialization.Serializable

@Serializable
data class CalendarCache (val calType: String, val desc: String)
