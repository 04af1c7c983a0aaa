/*
 * Fetches timetable data from the service and records the results in TTStateManager,
 * TTDataSelector and TTNotificationsManager. Calendar views are fetched first, and their cache
 * state is updated on success or failure. Events are then fetched for each calendar type in
 * parallel over one span, from the first bucket's range start to the last bucket's range end. Each
 * type's result updates bucket state, replaces its stored events for that span and refreshes
 * notifications. Once every type has finished, items are saved to the database, buckets are marked
 * not stale, and errors, redirects and reauth flags are merged into one response.
 */
package com.pelnobex.campusm.util.timetable.data

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarState
import com.pelnobex.campusm.util.timetable.bucket.CalendarStateError
import com.pelnobex.campusm.util.timetable.bucket.getRangeEnd
import com.pelnobex.campusm.util.timetable.bucket.getRangeStart
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.main.CalendarViewsCacheError
import com.pelnobex.campusm.util.timetable.main.TTStateManager
import com.pelnobex.campusm.util.timetable.services.TTServiceCreator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.text.SimpleDateFormat
import java.util.Calendar

object TTDataManager {
    val TAG: String = javaClass.simpleName

    suspend fun fetchCalendarViews(context: Context): TTResponse<Collection<CalendarCache>> {
        Dbg.i(Dbg.getMethodTag(TAG, "fetchCalendarViews"), "fetching calendar views")
        val s = TTServiceCreator.getTTService(context)
        var res = s.callGetCalendarViews("CAL")
        res.data?.let { TTStateManager.updateState(it, context) }
        // A failed fetch still records a cache error stamped with the current time, so the state
        // shows when the failure happened.
        res.error?.let { TTStateManager.updateState(CalendarViewsCacheError(Calendar.getInstance().timeInMillis, "unkown", it)) }
        Dbg.d(Dbg.getMethodTag(TAG, "fetchCalendarViews"), "calendar views results: ${res.data?.map { it.calType }}")
        return res
    }

    fun shouldUpdateCalendarViews() = TTStateManager.getIsCalendarViewsStale()

    suspend fun fetchEventsInBuckets(context: Context, buckets: Collection<CalendarBucket>): TTResponse<Collection<CalendarItem>?> {
        val s = TTServiceCreator.getTTService(context)
        var error: String? = null
        var redirect: String? = null
        var reauth = false
        val tag = Dbg.getMethodTag(TAG, "fetchEventsInBuckets")
        // Requires a non-empty, ordered collection: first() throws on an empty one, and the span
        // assumes the first bucket starts earliest and the last ends latest.
        val start = buckets.first().getRangeStart()
        val end = buckets.last().getRangeEnd()

        val fmt = SimpleDateFormat("yyyy-MMMM-dd")
        Dbg.d(tag, "date range for buckets: ${fmt.format(start.time)} - ${fmt.format(end.time)}")

        Dbg.d(tag, "Current cal types: ${TTStateManager.getCalendarTypes()}")
        // Types run concurrently, so error and redirect keep whichever type wrote last, while
        // reauth stays true once any type sets it.
        TTStateManager.getCalendarTypes().forEachParallel { calType ->
            buckets.forEach { TTStateManager.markBucketFetching(it, calType) }
            try {
                val res = s.callRetrieveCalendarOnThread(calType, start, end, 0)
                val time = Calendar.getInstance().timeInMillis
                // A null response is treated as an empty TTResponse, meaning no data, no error and
                // no reauth.
                val (data, e, red, reauthRequired) = res ?: TTResponse()
                if (e != null) {
                    error = e
                }
                if (red != null) {
                    redirect = red
                }
                if (reauthRequired) reauth = true
                data?.let {
                    // Notifications for events already stored in this span are cancelled before
                    // those events are replaced by the new data.
                    TTDataSelector.getEventsInRangeForCalType(TTDataRange(calType, start, end)).also {
                        TTNotificationsManager.cancelNotificationsForGivenRange(context, it)
                    }

                    Dbg.d(
                        TAG,
                        "Got data for ${calType} start:  ${start.time} end: ${end.time}. ${data.size}"
                    )
                    TTDataSelector.addEventsForCalTypeAndRange(data, calType, start, end)
                }
                for (bucket in buckets) {
                    TTStateManager.updateState(
                        bucket,
                        calType,
                        CalendarState(if (e == null) null else CalendarStateError(time, e), time, false)
                    )
                    TTNotificationsManager.updateAttendanceNotifications(context, bucket, calType, TTDataSelector.getEventsInBucket(bucket))
                }
                TTNotificationsManager.createV1NotificationsThroughEndOfWeek(context, calType)

            } catch (e: Exception) {
                Dbg.e(tag, "error retreiving calendar on thread", e)
                val time = Calendar.getInstance().timeInMillis
                val msg = e.message ?: e.toString()
                error = msg
                buckets.forEach { TTStateManager.updateState(it, calType, CalendarState(CalendarStateError(time, msg), time, false)) }
            }
        }
        // forEachParallel blocks until every type has finished, so saving sees all the fetched
        // data.
        TTDataSelector.saveCalItemsToDatabase(context, TTStateManager.getCalendarTypes(), start, end)
        TTStateManager.markBucketsNotStale(buckets)
        // Returns all stored events in the span across every type, not only those fetched in this
        // call.
        return TTResponse(TTDataSelector.getEventsInRange(start, end), error, redirect, reauth)
    }

    // Runs f for every element on the IO dispatcher and blocks until all of them have finished
    fun <A> Collection<A>.forEachParallel(f: suspend (A) -> Unit) = runBlocking {
        map { a ->
            async(Dispatchers.IO) {
                f(a)
            }
        }.forEach { it.await() }
    }
}
