/*
 * Converts Calendar, Date, epoch-millisecond and string-id inputs into year-and-month buckets,
 * routing most of them through an absolute month count.
 */
package com.pelnobex.campusm.util.timetable.bucket

import com.pelnobex.campusm.util.timetable.util.getAbsoluteMonth
import com.pelnobex.campusm.util.timetable.util.toCalendar
import java.util.Calendar
import java.util.Date

object CalendarBucketUtil{

    fun fromAbsoluteMonth(absoluteMonth: Int): CalendarBucket {
        // Dividing by 12.0 and flooring gives the year, and the remainder gives the month; for
        // example, 24245 yields year 2020, month 5.
        val year = Math.floor((absoluteMonth / 12.0)).toInt();
        val month = absoluteMonth % 12
        return CalendarBucket(year, month)
    }

    fun fromCalendar(cal: Calendar): CalendarBucket = fromAbsoluteMonth(getAbsoluteMonth(cal))

    fun fromDate(date: Date): CalendarBucket{
        val calendar = Calendar.getInstance()
        calendar.time = date
        return fromCalendar(calendar)
    }

    fun fromId(id: String): CalendarBucket?{
        return try {
            // Expects "year:month". Missing parts or non-numeric text throw and return null, and
            // extra parts are ignored.
            val items = id.split(":")
            CalendarBucket(items[0].toInt(), items[1].toInt())
        }catch (exp: Exception){
           null
        }
    }

    fun fromTimeMilis(timeInMilis: Long): CalendarBucket = fromAbsoluteMonth(getAbsoluteMonth(timeInMilis.toCalendar()))

    fun getBucketsInRange(start: Calendar, end: Calendar):Collection<CalendarBucket>{
        // The range includes both end months, and an end month before the start month yields an
        // empty list.
        return (getAbsoluteMonth(start)..getAbsoluteMonth(end)).map { fromAbsoluteMonth(it) }
    }
}
