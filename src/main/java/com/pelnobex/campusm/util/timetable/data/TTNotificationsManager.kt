/*
 * Schedules and cancels alarm-driven reminder broadcasts for timetable events. When the profile
 * has the attendance menu item, V1 reminders are set through AlarmManager: up to two per event, at
 * configured offsets before its start. Otherwise, and when ATM2 is on, the V2 attendance manager
 * does the work. Each alarm is identified by a custom URI built from calendar type, event ref and
 * second-reminder flag. Cancelling works only if it rebuilds exactly the same intent.
 */
package com.pelnobex.campusm.util.timetable.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.receiver.CalendarReminderReceiver
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import java.util.Calendar
import java.util.Date

object TTNotificationsManager {

    private val logTag: String = this::class.java.simpleName

    private fun scheduleReminder(

        context: Context,
        item: CalendarItem,
        manager: AlarmManager,
        timeMillis: Long,
        isSecondReminder: Boolean
    ) {
        val reminderReceiver = Intent(context, CalendarReminderReceiver::class.java)
        // Intent matching for PendingIntents compares data and action, so each event, type and
        // flag gets its own alarm even though every reminder shares request code 7788.
        reminderReceiver.data = Uri.parse(
            "customReminder://" +
                    "reminder" +
                    "?calType=${item.calendarName}" +
                    "&eventID=${item.eventRef}" +
                    "&isSecondReminder=$isSecondReminder"
        )
        reminderReceiver.action = "com.pelnobex.campusm.CalendarRemind"

        val reminderIntent = PendingIntent.getBroadcast(
            context,
            7788,
            reminderReceiver,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // AlarmManager.set replaces any alarm already set with an equal PendingIntent, so
        // rescheduling an event moves its reminder instead of adding another. RTC_WAKEUP uses
        // wall-clock time and wakes the device.
        manager.set(AlarmManager.RTC_WAKEUP, timeMillis, reminderIntent)
    }

    private fun isAttendanceEnabled(ctx: Context): Boolean {
        val app = ctx.applicationContext as cmApp
        val dh = app.dh
        // V1 attendance counts as enabled when the current profile has a menu item with code "AM".
        return dh.haveMenuItemWithCode(app.profileId, "AM")
    }

    fun cancelNotificationsForGivenRange(context: Context, calItems: Collection<CalendarItem>) {
        if (isAttendanceEnabled(context)) {
            val manager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            calItems.forEach {
                // This URI carries the isSecondReminder parameter, so it matches the URIs used
                // when scheduling.
                listOf(false, true).forEach { isSecondReminder ->
                val reminderReceiver = Intent(context, CalendarReminderReceiver::class.java)
                    .apply {
                        data = Uri.parse(
                            "customReminder://reminder?calType=${it.calendarName}&eventID=${it.eventRef}&isSecondReminder=$isSecondReminder"
                        )
                        action = "com.pelnobex.campusm.CalendarRemind"
                    }

                // Request code, action and URI must match scheduleReminder exactly, or the system
                // finds no matching PendingIntent and the alarm stays set.
                val reminderIntent = PendingIntent.getBroadcast(
                    context,
                    7788,
                    reminderReceiver,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                manager.cancel(reminderIntent)
                }
            }

        } else {
            // The V2 path is taken only when V1 attendance is not enabled.
            val app = context.applicationContext as cmApp
            if (app.ATM2_ENABLED) {
                AttendanceNotificationManagerV2.cancelV2Notifications(context, calItems)
            }
        }
    }

    fun createV1NotificationsThroughEndOfWeek(context: Context, calType: String) {
        if (isAttendanceEnabled(context).not()) {
            return
        }

        val app = context.applicationContext as cmApp
        val manager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager


        // Defaults hold seconds as strings; times 1000 gives milliseconds. For example, "900"
        // gives 900000, so an event at 10:00 gets its reminder at 9:45. A missing or non-numeric
        // default throws here.
        val ATMV1_REMINDER_PADDING: Int = ((app.defaults["reminderPadding"] as String).toInt() * 1000)
        val ATMV1_SECOND_REMINDER_PADDING: Int = ((app.defaults["secondReminderPadding"] as String).toInt() * 1000)
        val now = Calendar.getInstance().time

        TTDataSelector.getEventsThroughEndOfWeekForCalType(calType).forEach {
            Dbg.d(logTag, "Setting V1 Notification")

            val dh: DataHelper = app.dh
            val loc: MutableMap<String, Any?>? = dh.getLocationFromLocRef(app.profileId, it.locCode)

            // Only events whose location has a non-empty beaconUdid get reminders; the rest are
            // skipped.
            if (loc == null || loc!!.containsKey("beaconUdid") == false) {
                return@forEach
            }

            if ((loc!!["beaconUdid"] as String).length <= 0) {
                return@forEach
            }

            val reminder = Date(it.start.time - ATMV1_REMINDER_PADDING)
            val secondReminder = Date(it.start.time - ATMV1_SECOND_REMINDER_PADDING)

            // Reminders already in the past are skipped. An event starting in 10 minutes with 15-
            // and 5-minute paddings gets only the second reminder.
            if (reminder >= now) {
                scheduleReminder(context, it, manager, reminder.time, false)
            }

            if (secondReminder >= now) {
                scheduleReminder(context, it, manager, secondReminder.time, true)
            }
        }
    }

    fun updateAttendanceNotifications(context: Context, bucket: CalendarBucket, calType: String, items: Collection<CalendarItem>) {
        val app = context.applicationContext as cmApp
        // Items go to the V2 manager only when ATM2 is on; bucket and calType are not used.
        if (app.ATM2_ENABLED) {
            AttendanceNotificationManagerV2.setATM2NotificationReminders(context, items)
        }
    }

}
