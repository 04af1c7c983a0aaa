package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.OAuthWebServiceHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.toServiceString
import java.util.Calendar
import kotlin.coroutines.suspendCoroutine

class TTOAuthService(act: Context?, val token: String, serviceAccessId: String?) : TTService(act, TTService.ProfileType.SSO_PROFILE) {
    override fun callAEK(url: String, sName: String) {
        //do nothing - this is an aek function and this service is not an AEK profile
    }

    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {
        //do nothing - this is an directory list function and this service does not support directory listing
    }

    //Called to get all the calendar views or types for this user
    override suspend fun callGetCalendarViews(calendarServiceName: String) : TTResponse<Collection<CalendarCache>> = suspendCoroutine{ continuation ->
        val listener = OAuthCalendarViewsListener(continuation)
        // The continuation reaches the helper only through this wrapper, so the suspended call
        // returns once the wrapped listener completes.
        val calendarViewsListener = CalendarViewsListener(this, listener)
        val calviews = OAuthWebServiceHelper(calendarViewsListener, app)
        // Every request sends the token given to the constructor. A request that never completes
        // leaves this call suspended.
        calviews.callOAuthGetCalendar("CAL", token)
    }

    //Called to get the calendar items back from the server for a specified date range
    override suspend fun callRetrieveCalendarOnThread(calType: String, startDate: Calendar, endDate: Calendar, status: Int) : TTResponse<Collection<CalendarItem>> = suspendCoroutine { continuation ->
        val listener = OAuthCalendarItemsListener(continuation)
        val retrieveListener = RetrieveCalendarListener(this, calType, listener)

        val calrun = OAuthWebServiceHelper(retrieveListener, app)
        // Dates are converted with toServiceString before sending, and calType fills both of the
        // first two arguments.
        calrun.callOAuthRetrieveCalendar(calType, calType, toServiceString(startDate), toServiceString(endDate), status, token)
    }
}
