/*
 * Groups one event's ids, calendar string, start and end times and two text fields; start and end
 * are mutable Calendar references.
 */
package com.pelnobex.campusm.util.timetable.main

import java.util.Calendar

data class CalendarEvent(
        val id: String,
        val eventRef: String,
        val calendar: String,
        val start: Calendar,
        val end: Calendar,
        val desc1: String,
        val etc: String)
