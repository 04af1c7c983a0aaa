/*
 * Keeps an in-memory cache of calendar items, shared by all callers through this singleton, and
 * answers timetable queries from it. hydrate loads the cache from the app's data helper,
 * addEventsForCalTypeAndRange replaces one calendar type's items within a range, and the query
 * methods filter the cache by range, bucket or calendar type. saveCalItemsToDatabase writes cached
 * items back per type and range, and clearData deletes the stored span and empties the cache.
 * Ranges include their start and exclude their end.
 */
package com.pelnobex.campusm.util.timetable.data

import android.content.Context
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.getRangeEnd
import com.pelnobex.campusm.util.timetable.bucket.getRangeStart
import com.pelnobex.campusm.util.timetable.util.getEndOfWeek
import java.util.Calendar

object TTDataSelector {
    /**
     * Every writer here assigns a new collection instead of changing the current one, so a
     * reference returned earlier by getAllEvents does not see later updates made through this
     * object.
     */
    private var cachedItems: Collection<CalendarItem> = HashSet()

    private fun isInRange(rangeStart: Calendar, rangeEnd: Calendar, calItem: CalendarItem): Boolean {
        // The start bound is inclusive and the end bound exclusive: an item starting exactly at
        // rangeEnd is outside the range.
        return !calItem.start.before(rangeStart.time) && calItem.start.before(rangeEnd.time)
    }

    fun addEventsForCalTypeAndRange(calItems: Collection<CalendarItem>, calType: String, rangeStart: Calendar, rangeEnd: Calendar) {
        // Despite its name, tossThese collects the items to keep: those of another calendar type,
        // or of this type but outside the range.
        val tossThese = mutableListOf<CalendarItem>()
        cachedItems.forEach {
            if (it.calendarName == calType && isInRange(rangeStart, rangeEnd, it)) {
                // discard
            } else {
                tossThese.add(it)
            }
        }
        val newCachedItems: MutableSet<CalendarItem> = HashSet()
        // Incoming items are added before the kept ones, and a HashSet ignores an element equal to
        // one already present, so an incoming item wins over an equal cached one.
        newCachedItems.addAll(calItems)
        newCachedItems.addAll(tossThese)
        cachedItems = newCachedItems
    }

    fun clearData(context: Context, calTypes: Collection<String>) {
        if (cachedItems.isEmpty()) {
            return
        }
        val app = context.applicationContext as cmApp
        val dh = app.dh
        val sorted = cachedItems.sortedBy { it.start }

        if (sorted.any()) {
            with(sorted) {
                // The deletion span runs from the calDate of the earliest item to the calDate of
                // the latest, with items ordered by start.
                val start = Calendar.getInstance().also {
                    it.time = first().calDate
                }

                val end = Calendar.getInstance().also {
                    it.time = last().calDate
                }
                dh.deleteCalItems(calTypes, start, end)
            }
        }
        // The cache is emptied only after the database rows are deleted; an empty cache returns
        // early and deletes nothing.
        cachedItems = HashSet()
    }

    fun getAllEvents(): Collection<CalendarItem> {
        return cachedItems
    }

    fun getCalItemByRef(eventRef: String?): CalendarItem? {
        // A linear scan that returns the first match. Set order is not defined, so with repeated
        // refs the item returned is not fixed.
        for (calItem in cachedItems) {
            if (calItem.eventRef == eventRef) {
                return calItem
            }
        }
        return null
    }

    fun getEventsForCalType(calType: String): List<CalendarItem> {
        return cachedItems.filter { it.calendarName == calType }
    }

    fun getEventsInBucket(bucket: CalendarBucket): Collection<CalendarItem> {
        val rangeStart = bucket.getRangeStart()
        val rangeEnd = bucket.getRangeEnd()
        return getEventsInRange(rangeStart, rangeEnd)
    }

    fun getEventsInBucketForCalType(bucket: CalendarBucket, calType: String): List<CalendarItem> {
        val inBucket = getEventsInBucket(bucket)
        return inBucket.filter { it.calendarName == calType }
    }

    fun getEventsInRange(start: Calendar, end: Calendar): Collection<CalendarItem> {
        // The result is sorted by start, unlike getEventsForCalType, which keeps set order.
        return cachedItems.filter { isInRange(start, end, it) }.sortedBy { it.start }
    }

    fun getEventsInRangeForCalType(range: TTDataRange): List<CalendarItem> {
        return getEventsInRange(
            range.rangeStart,
            range.rangeEnd
        ).filter { it.calendarName == range.calType }
    }

    fun getEventsInRangeForCalTypes(
        start: Calendar,
        end: Calendar,
        calTypes: Collection<String>
    ): List<CalendarItem> {
        val inRange = getEventsInRange(start, end)
        return inRange.filter { calTypes.any { cs -> cs == it.calendarName } }
    }

    fun getEventsThroughEndOfWeek(): Collection<CalendarItem> {
        // The range starts at the current moment, so an item that has already started is not
        // included.
        val rangeStart = Calendar.getInstance()
        val rangeEnd = getEndOfWeek(Calendar.getInstance())
        return getEventsInRange(rangeStart, rangeEnd)
    }

    fun getEventsThroughEndOfWeekForCalType(calType: String): List<CalendarItem> {
        val thru = getEventsThroughEndOfWeek()
        return thru.filter { it.calendarName == calType }
    }

    fun hydrate(context: Context) {
        val app = context.applicationContext as cmApp
        val dh = app.dh

        cachedItems = dh.getCalendarItems()
    }

    /**
     * Synchronized on the object, so two saves cannot interleave their deletes and inserts.
     */
    @Synchronized
    fun saveCalItemsToDatabase(
        context: Context,
        calTypes: Collection<String>,
        start: Calendar,
        end: Calendar
    ) {
        val app = context.applicationContext as cmApp
        val dh = app.dh

        // Rows are deleted before inserting so the range is replaced rather than duplicated. The
        // inserted rows come from the cache, so the cache must already hold the new items for
        // these types and range.
        dh.deleteCalItems(calTypes, start, end)
        calTypes.forEach {
            dh.insertCalendarItems(
                getEventsInRangeForCalType(
                    TTDataRange(it, start, end)
                )
            )
            // The attendance V2 copy is refreshed per type, after that type's rows have been
            // inserted.
            if (app.isATM2_ENABLED()) {
                val atM2DataHelper = AttendanceV2DataHelper(context)

                dh.deleteAttendanceV2CalendarEventsPerredDate(
                    TTDataRange(it, start, end)
                )
                atM2DataHelper.copyCalendarItems(TTDataRange(it, start, end))
            }
        }
    }
}
