package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import java.util.Calendar
import kotlin.coroutines.suspendCoroutine

/**
 * Class responsible for performing the calendar query for a given user when using CMAUTH authentication
 */
class TTCMAUTHService(act: Context) : TTService(act, TTService.ProfileType.CMAUTH_PROFILE) {

    override fun callAEK(url: String, sName: String) {
        //do nothing - this is an aek function and this service is not an AEK profile
    }

    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {
        //do nothing - this is an directory list function and this service does not support directory listing
    }

    //Called to get all the calendar views or types for this user based on the passed calendar group service name
    override suspend fun callGetCalendarViews(calendarServiceName: String) : TTResponse<Collection<CalendarCache>> = suspendCoroutine{ continuation ->
        val listener = CMAUTHCalendarViewsListener(continuation)
        // The continuation reaches the helper only through this wrapper, so the suspended call
        // returns once the wrapped listener completes.
        val calendarViewsListener = CalendarViewsListener(this,listener)
        val calviews = CMAUTHWebServiceHelper(calendarViewsListener, app)
        // If the helper never reports a result, this call stays suspended indefinitely.
        calviews.callCMAUTHGetCalendar(calendarServiceName)
    }

    //Called to get the calendar items back from the server for a specified date range
    suspend override fun callRetrieveCalendarOnThread(calType: String, startDate: Calendar, endDate: Calendar, status: Int) : TTResponse<Collection<CalendarItem>> = suspendCoroutine{ continuation ->
        val listener = CMAUTHCalendarItemsListener(continuation)
        // Same pattern as the views request, except calType is passed to the wrapper as well as to
        // the request.
        val retrieveListener = RetrieveCalendarListener(this,calType, listener)
        val calrun =  CMAUTHWebServiceHelper(retrieveListener, app)
        calrun.callCMAUTHRetrieveCalendarOnThread(calType,startDate,endDate,status)
    }
}
