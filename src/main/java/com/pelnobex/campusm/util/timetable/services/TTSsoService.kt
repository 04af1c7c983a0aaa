/*
 * Implements the SSO timetable profile by handing each request to a new SSOWebServiceHelper
 * instead of building the request itself. Both suspend functions wrap the call in suspendCoroutine
 * and pass a listener whose response adapter resumes the caller. The caller stays suspended until
 * the helper drives that listener to a response.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.SSOWebServiceHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import com.pelnobex.campusm.util.timetable.util.toServiceString
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Suppress("DEPRECATION")
class TTSsoService(act: Context?) :
        TTService(act, ProfileType.SSO_PROFILE) {

    override fun callAEK(url: String, sName: String) {
    }

    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {
    }

    override suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>> {

        return suspendCoroutine { cont ->

            val responseListener = CalendarViewsResponseListener(cont)
            val listener =
                    CalendarViewsListener(
                            this,
                            responseListener
                    )

            // calendarServiceName is the only argument passed, and the helper reports back through
            // listener.
            SSOWebServiceHelper(listener, app).callSSOGetCalendar(calendarServiceName)
        }
    }

    override suspend fun callRetrieveCalendarOnThread(calType: String, startDate: Calendar, endDate: Calendar, status: Int): TTResponse<Collection<CalendarItem>> {

        return suspendCoroutine { cont ->

            val responseListener = CalendarItemsResponseListener(cont)
            val listener =
                    RetrieveCalendarListener(
                            this,
                            calType,
                            responseListener
                    )

            // calType fills both of the first two arguments, the dates are formatted with
            // toServiceString, and status is passed through unchanged.
            SSOWebServiceHelper(listener, app).callSSORetrieveCalendarOnThread(calType,calType, toServiceString(startDate), toServiceString(endDate),status )
        }
    }

    /**
     * Resumes cont with the response it receives; resuming the same continuation a second time
     * throws.
     */
    private class CalendarViewsResponseListener(private val cont: Continuation<TTResponse<Collection<CalendarCache>>>): TTResponseListener<Collection<CalendarCache>> {
        override fun onComplete(response: TTResponse<Collection<CalendarCache>>) {
            cont.resume(response)
        }
    }

    /**
     * The same bridge, for calendar item responses.
     */
    private class CalendarItemsResponseListener(private val cont: Continuation<TTResponse<Collection<CalendarItem>>>): TTResponseListener<Collection<CalendarItem>> {
        override fun onComplete(response: TTResponse<Collection<CalendarItem>>) {
            cont.resume(response)
        }
    }
}
