/*
 * A calendar list row for one date, whose title formats that date through a formatter shared by
 * all header items and rebuilt whenever dateFormat is set.
 */
package com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CombiCalendarHeaderItem(val date: Calendar, val index: Int) : CombiCalendarListItem() {
    override val anchorTime = date
    /**
     * The title is computed on each read, so a new dateFormat also changes headers that already
     * exist.
     */
    val title: String get() = dateFormatter.format(date.time)

    companion object {
        private var dateFormatPattern = "MM dd"
        private var dateFormatter = SimpleDateFormat(dateFormatPattern, Locale.getDefault())

        var dateFormat: String
            get() = dateFormatPattern
            set(value) {
                dateFormatPattern = value
                dateFormatter = SimpleDateFormat(value, Locale.getDefault())
            }
    }
}
