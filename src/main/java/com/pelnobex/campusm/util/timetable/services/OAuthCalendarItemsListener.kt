/*
 * Adapts the OAuth calendar items callback to a coroutine, so TTOAuthService's
 * callRetrieveCalendarOnThread suspends until onComplete resumes it.
 */
package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class OAuthCalendarItemsListener(private val continuation: Continuation<TTResponse<Collection<CalendarItem>>>) : TTResponseListener<Collection<CalendarItem>> {
    override fun onComplete(response: TTResponse<Collection<CalendarItem>>) {
        // Must run once per request; a repeated resume throws IllegalStateException.
        continuation.resume(response)
    }
}
