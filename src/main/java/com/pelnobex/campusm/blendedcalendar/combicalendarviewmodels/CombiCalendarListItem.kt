/*
 * Base type for calendar list rows, each placed by its anchorTime.
 */
package com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels

import java.util.Calendar

abstract class CombiCalendarListItem {
    abstract val anchorTime: Calendar
}
