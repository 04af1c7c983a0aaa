/*
 * Declares the calls a timetable-style service offers. Directory lookup and AEK calls return
 * nothing to the caller. Calendar items and calendar views are fetched through suspend functions,
 * so callers need a coroutine.
 */
package com.pelnobex.campusm.util

import com.pelnobex.campusm.blendedcalendar.OnUpdateListener
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache

import java.util.Calendar

interface GenericTTServiceInterface  {
    fun callGetDirectoryList(aSearchTerm: String, serviceName: String)
    fun callAEK(url: String, sName: String)

    fun statusCodeFromCalendar(): Int
    /**
     * A null result means no listener is available.
     */
    fun getOnUpdateListener(): OnUpdateListener?
    suspend fun callRetrieveCalendarOnThread(calType: String,
                                startDate: Calendar,
                                endDate: Calendar,
                                status: Int) : TTResponse<Collection<CalendarItem>>?

    suspend fun callGetCalendarViews(calendarServiceName: String) : TTResponse<Collection<CalendarCache>>
}
