/*
 * Adapts the callback of a CMAUTH calendar items request to a coroutine: TTCMAUTHService's
 * suspendCoroutine call waits here until onComplete delivers the response.
 */
package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CMAUTHCalendarItemsListener(private val continuation: Continuation<TTResponse<Collection<CalendarItem>>>) : TTResponseListener<Collection<CalendarItem>> {
    override fun onComplete(response: TTResponse<Collection<CalendarItem>>) {
        // A continuation resumes only once, so a second onComplete would throw.
        continuation.resume(response)
    }
}
