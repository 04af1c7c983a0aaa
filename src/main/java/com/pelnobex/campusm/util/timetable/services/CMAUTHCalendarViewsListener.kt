/*
 * Lets TTCMAUTHService's callGetCalendarViews suspend until the calendar views response arrives,
 * by handing that response to the waiting coroutine.
 */
package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CMAUTHCalendarViewsListener(private val continuation: Continuation<TTResponse<Collection<CalendarCache>>>) : TTResponseListener<Collection<CalendarCache>> {
    override fun onComplete(response: TTResponse<Collection<CalendarCache>>) {
        // The response becomes the suspend call's return value; resuming twice throws.
        continuation.resume(response)
    }
}
