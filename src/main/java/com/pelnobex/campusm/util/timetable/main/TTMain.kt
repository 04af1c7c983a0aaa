/*
 * Loads timetable events and calendar views for month, week and arbitrary date ranges. Each
 * request turns its range into buckets through CalendarBucketUtil and asks TTStateManager whether
 * they are stale. If they are, the events are fetched through TTDataManager; if not, they are read
 * from TTDataSelector. Refresh variants first mark the range's buckets stale and then run the same
 * check path. Callback overloads launch on Dispatchers.IO and call back on that IO thread, while
 * the suspend overloads return the TTResponse directly.
 */
package com.pelnobex.campusm.util.timetable.main

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil
import com.pelnobex.campusm.util.timetable.data.TTDataManager
import com.pelnobex.campusm.util.timetable.data.TTDataSelector
import com.pelnobex.campusm.util.timetable.data.TTNotificationsManager
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.getStartupRange
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object TTMain {

    private val logTag = this::class.java.simpleName

    /**
     * Staleness is decided once for the whole bucket list. A stale result fetches every bucket in
     * the range. Otherwise the stored events between the two range bounds are wrapped in a
     * TTResponse that carries only data.
     */
    private suspend fun checkThenFetchEventsForRange(
        context: Context,
        range: Pair<Calendar, Calendar>
    ): TTResponse<Collection<CalendarItem>?> {
        val method = Dbg.getMethodTag(logTag, "checkThenFetchEventsForRange")
        Dbg.i(method, "fetching for range: ${range.first} - ${range.second}")
        val bucketsForRange = CalendarBucketUtil.getBucketsInRange(range.first, range.second)
        Dbg.d(
            method,
            "buckets for range ${range.first} - ${range.second}: ${bucketsForRange.map { it.toString() }}"
        )
        val rangeIsStale = TTStateManager.checkRangeIsStale(bucketsForRange)
        Dbg.d(method, "range staleness: $rangeIsStale")
        return if (rangeIsStale) {
            TTDataManager.fetchEventsInBuckets(context, bucketsForRange)
        } else {
            TTResponse<Collection<CalendarItem>?>(
                TTDataSelector.getEventsInRange(
                    range.first,
                    range.second
                )
            )
        }
    }

    /**
     * Every bucket covering the range is marked stale before the shared check runs, so the
     * staleness check that follows reads them as marked.
     */
    private suspend fun markStaleAndFetchEventsForRange(
        context: Context,
        range: Pair<Calendar, Calendar>
    ): TTResponse<Collection<CalendarItem>?> {
        val method = Dbg.getMethodTag(logTag, "refreshEventsForRange")
        Dbg.i(method, "refreshing for range: ${range.first} - ${range.second}")
        val (startTime, endTime) = range
        CalendarBucketUtil.getBucketsInRange(startTime, endTime).forEach(TTStateManager::markBucketStale)

        return checkThenFetchEventsForRange(
            context, range
        )
    }

    @JvmOverloads
    fun checkAndRefreshCalendarViews(
        context: Context,
        onComplete: ((TTResponse<Collection<CalendarCache>>) -> Unit)? = null
    ) {
        if (!TTStateManager.getIsCalendarViewsStale()) onComplete?.invoke(
            TTResponse(
                TTStateManager.getCalendarViews()
            )
        )
        else CoroutineScope(Dispatchers.IO).launch {
            val result = TTDataManager.fetchCalendarViews(context = context)
            onComplete?.invoke(result)
        }
    }

    /**
     * The month range comes from getStartupRange(date). The launched coroutine's scope is not
     * kept, so callers cannot cancel it.
     */
    fun checkEventsForMonthView(
        context: Context,
        date: Calendar,
        callback: ((TTResponse<Collection<CalendarItem>?>) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val (startTime, endTime) = getStartupRange(date)
            val result = checkThenFetchEventsForRange(
                context,
                startTime to endTime
            )
            callback?.invoke(result)
        }
    }

    /**
     * Suspending form used by the callback overload and by refreshEventsForWeekView.
     */
    suspend fun checkEventsForWeekView(context: Context, date: Calendar): TTResponse<Collection<CalendarItem>?> {
        val range = getRangeForWeekView(date)
        return checkThenFetchEventsForRange(context, range)
    }

    fun checkEventsForWeekView(
        context: Context,
        date: Calendar,
        callback: ((TTResponse<Collection<CalendarItem>?>) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = checkEventsForWeekView(context, date)
            callback?.invoke(result)
        }
    }

    /**
     * All events are read before TTDataSelector and TTStateManager clear their data, so their
     * notifications can be cancelled first.
     */
    fun clearData(context: Context) {
        TTNotificationsManager.cancelNotificationsForGivenRange(
            context,
            TTDataSelector.getAllEvents()
        )
        TTDataSelector.clearData(context, TTStateManager.getCalendarTypes())
        TTStateManager.clearData(context)
    }

    fun getRangeForWeekView(calendar: Calendar): Pair<Calendar, Calendar> {
        return com.pelnobex.campusm.util.timetable.util.getRangeForWeekView(calendar)
    }

    /**
     * The stale-mark and fetch complete inside this coroutine. checkEventsForMonthView then starts
     * a separate IO launch with no callback, so this function returns without waiting for that
     * second check.
     */
    suspend fun refreshEventsForMonthView(context: Context, date: Calendar) {
        //mark relevant range stale
        val range = getStartupRange(date)
        markStaleAndFetchEventsForRange(context, range)
        checkEventsForMonthView(context, date)
    }

    @JvmOverloads
    fun refreshEventsForRange(
        context: Context,
        start: Calendar,
        end: Calendar,
        callback: ((TTResponse<Collection<CalendarItem>?>) -> Unit)? = null
    ) {
        // The outer launch suspends on await until the refresh finishes, then hands the result to
        // the callback on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result = CoroutineScope(Dispatchers.IO).async {
                markStaleAndFetchEventsForRange(
                    context,
                    start to end
                )
            }.await()
            callback?.invoke(result)
        }

    }

    fun refreshEventsForWeekView(
        context: Context,
        date: Calendar,
        callback: ((TTResponse<Collection<CalendarItem>?>) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = refreshEventsForWeekView(context, date)
            callback?.invoke(result)
        }

    }

    /**
     * The response from the forced fetch is discarded. The value returned comes from
     * checkEventsForWeekView, which repeats the staleness check for the same week range.
     */
    suspend fun refreshEventsForWeekView(context: Context, date: Calendar): TTResponse<Collection<CalendarItem>?> {
        getRangeForWeekView(date).let {
            markStaleAndFetchEventsForRange(context, it)
        }
        return checkEventsForWeekView(context, date)
    }

    /**
     * A redirect, error or reauth flag from the calendar-view fetch ends startup early and is
     * copied into the returned response. In that case events are not loaded. The event fetch's own
     * response is ignored, so a successful view step always returns TTResponse(null).
     */
    @JvmOverloads
    suspend fun timeTableStartupRefresh(context: Context, date: Calendar = Calendar.getInstance()): TTResponse<Void> {
        val method = Dbg.getMethodTag(logTag, "timeTableStartupRefresh")
        Dbg.i(method, "Begin startup refresh")
        val isCalendarViewsStale = TTStateManager.getIsCalendarViewsStale()
        Dbg.d(method, "Calendar Views are stale: $isCalendarViewsStale")
        // check calendar views, if they're stale refetch
        if (isCalendarViewsStale) {
            TTDataManager.fetchCalendarViews(context = context)
                .apply {
                    //for error handling
                    if (redirect != null || error != null || reauthRequired) {
                        return TTResponse(null, error, redirect, reauthRequired)
                    }
                }
        }
        // fetch events in range
        getStartupRange(date).let { checkThenFetchEventsForRange(context, it) }

        return TTResponse(null)
    }

    @JvmOverloads
    fun timeTableStartupRefresh(
        context: Context,
        date: Calendar = Calendar.getInstance(),
        callback: ((TTResponse<Void>) -> Unit)? = null
    ) {
        // runBlocking holds the calling thread until the startup refresh finishes, so the callback
        // runs on that same thread.
        runBlocking {
            val result: TTResponse<Void> = timeTableStartupRefresh(context, date)
            callback?.invoke(result)
        }
    }
}
