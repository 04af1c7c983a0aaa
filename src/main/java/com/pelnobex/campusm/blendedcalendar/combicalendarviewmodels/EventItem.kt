/*
 * A calendar list row built from one CalendarItem, whose init block reads and formats the item's
 * fields once at construction. The anchor time is a Calendar set to the item's start. The date
 * text shows the start and end times through a formatter shared by all event rows.
 */
package com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels

import android.content.Context
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.main.TTStateManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class EventItem(
    val context: Context,
    val calendarItem: CalendarItem,
    val index: Int,
    val sectionId: Int,
) : CombiCalendarListItem() {
    private val startCalendar: Calendar
    override val anchorTime: Calendar
        get() = startCalendar

    val title: String
    val color: Int
    val description: String
    val date: String
    val calendarName: String
    val locUrl: String?

    init {
        startCalendar = Calendar.getInstance().apply {
            time = calendarItem.start
        }
        title = calendarItem.desc1
        color = CombiCalendarHelper.getCalendarColor(context, calendarItem.calendarName)
        // With teacher "A", locAdd1 "Hall" and locAdd2 "Room 2", this gives "A\nHall, Room 2".
        // With no location the newline is left out, and a null teacher gives an empty first part.
        description = calendarItem.teacherName.orEmpty() + (if (formatLocation(calendarItem).isNotBlank()) "\n${formatLocation(calendarItem)}" else "")
        // The start and end each go on their own line using the pattern current at construction,
        // so changing dateFormat later leaves rows that are already built unchanged.
        date = "${dateFormatter.format(calendarItem.start.time)}\n${dateFormatter.format(calendarItem.end.time)}"
        calendarName = TTStateManager.getCalendarDisplayName(calendarItem.calendarName)
        locUrl = calendarItem.locUrl
    }

    /**
     * This joins the non-blank address parts with ", " and skips null or blank ones, so a lone
     * locAdd2 has no leading comma.
     */
    private fun formatLocation(calendarItem: CalendarItem): String {
        var locationString = ""

        for (location in arrayOf(calendarItem.locAdd1, calendarItem.locAdd2)) {
            if (location.isNullOrBlank()) continue

            if (locationString.isNotBlank()) {
                locationString += ", "
            }

            locationString += location
        }

        return locationString
    }

    companion object {
        private var dateFormatPattern = "HH:mm"
        private var dateFormatter = SimpleDateFormat(dateFormatPattern, Locale.getDefault())

        var dateFormat: String
            get() = dateFormatPattern
            set(value) {
                dateFormatPattern = value
                dateFormatter = SimpleDateFormat(value, Locale.getDefault())
            }
    }
}
