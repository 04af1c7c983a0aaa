/*
 * Schedules and cancels the exact alarms that later fire AttendanceCheckinReminderReceiverV2. An
 * event qualifies when it has an event reference, its calendar name matches the configured student
 * or staff timetable, and it is not excluded from attendance. Each qualifying event gets one alarm
 * per notification template, set at the event start shifted by that template's padding in minutes.
 * Each alarm's PendingIntent is told apart by a data URI encoding the timetable name, event
 * reference, template index and event description, and cancelling rebuilds the same URI so
 * AlarmManager can match it. The class also creates and deletes the dedicated attendance
 * notification channel.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class AttendanceNotificationManagerV2 {

    private static final TimetableDataJSONParser timetableParser = new TimetableDataJSONParser();
    /**
     * NotificationJSONParser has no fields, so this single instance serves every static method.
     */
    private static final NotificationJSONParser notificationParser = new NotificationJSONParser();

    /**
     * Same values as the public request codes in AttendanceCheckinReminderReceiverV2. Every alarm
     * of one role shares its code, so alarms differ only by their data URI.
     */
    private static final int ATM2_REQUEST_CODE_STUDENT = 500001;
    private static final int ATM2_REQUEST_CODE_LECTURER = 500002;

    /**
     * Works on the same event set that the no-argument setATM2NotificationReminders schedules
     * from, so the two calls cover the same events.
     */
    public static void cancelV2Notifications(Context context) {
        Collection<CalendarItem> eventsThroughEndOfWeek = TTDataSelector.INSTANCE.getEventsThroughEndOfWeek();

        cancelV2Notifications(context, eventsThroughEndOfWeek);
    }

    /**
     * True when the calendar name equals tt or begins with it, so a tt of "Main" also matches
     * "Main Spring".
     */
    private static boolean matchesTimetable(CalendarItem event, String tt) {
        return event.getCalendarName().equals(tt) || event.getCalendarName().startsWith(tt);
    }

    /**
     * Reads the attendance configuration JSON for the application's current profileId. Every call
     * goes back to AttendanceV2DataHelper, so a single scheduling pass reads it several times.
     */
    private static String getConfigData(Context context) {
        cmApp cma = (cmApp)context.getApplicationContext();
        AttendanceV2DataHelper dh = new AttendanceV2DataHelper(context);
        return dh.getConfigDataForATM2(cma.profileId);
    }

    private static PendingIntent getReminderPendingIntent(Context context, int requestCode, CalendarItem calendarItem, String tt, int notificationNumber) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, AttendanceCheckinReminderReceiverV2.class);
        intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + tt + "&eventID=" + calendarItem.getEventRef() + "&notificationType=" + notificationNumber + "&eventDesc1=" + calendarItem.getDesc1()));
        intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");
        return PendingIntent.getBroadcast(applicationContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An alarm is only cancelled when the timetable name, event reference, template index and
     * description rebuild the same URI it was set with. Every template index is cancelled, without
     * the current-week window that scheduling applies, and cancelling an alarm that was never set
     * has no effect.
     */
    public static void cancelV2Notifications(Context context, Collection<CalendarItem> events) {
        String studentTT = getStudentTimetableName(context);
        Collection<NotificationDataModel> notificationContentForStudent = notificationParser.extractNotificationSettingsForStudent(getConfigData(context));

        // Skipped when no student timetable is configured or there are no student templates. A
        // missing configuration falls under the second case, because the student parser then
        // returns an empty list.
        if (notificationContentForStudent != null && !notificationContentForStudent.isEmpty() && studentTT != null) {

            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                Dbg.d("AttendanceNotificationManagerV2", "null alarm manager");
            } else {
                for (CalendarItem event : events) {
                    if (event.getEventRef() != null && matchesTimetable(event, studentTT) && isAttendanceIncluded(event)) {
                        for (int x = 0; x < notificationContentForStudent.size(); x++) {
                            PendingIntent checkin_pending = getReminderPendingIntent(context, ATM2_REQUEST_CODE_STUDENT, event, studentTT, x);
                            am.cancel(checkin_pending);
                        }
                    }
                }
            }
        }

        String staffTT = getStaffTimetableName(context);
        Collection<NotificationDataModel> notificationContentForLecturer = notificationParser.extractNotificationSettingsForLecturer(getConfigData(context));
        // The lecturer parser returns null rather than an empty list, so the null check is what
        // skips this block when no lecturer templates exist.
        if (notificationContentForLecturer != null && !notificationContentForLecturer.isEmpty() && staffTT != null) {

            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                Dbg.d("AttendanceNotificationManagerV2", "null alarm manager");
            } else {
                for (CalendarItem event : events) {
                    if (event.getEventRef() != null && matchesTimetable(event, staffTT) && isAttendanceIncluded(event)) {
                        for (int x = 0; x < notificationContentForLecturer.size(); x++) {
                            PendingIntent lecturerReminder = getReminderPendingIntent(context, ATM2_REQUEST_CODE_LECTURER, event, staffTT, x);
                            am.cancel(lecturerReminder);
                        }
                    }
                }
            }
        }

    }

    /**
     * Creates the high-importance attendance channel on API 26 and later; on older versions
     * nothing happens. Creating an existing channel again keeps the user's settings for it.
     */
    public static void createATM2NotificationChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = context.getString(R.string.atm2_notification_channel_name);
                String channelID =context.getResources().getString(R.string.atm2_notification_channel_id);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel =  new NotificationChannel(channelID,channelName,importance);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

                if(notificationManager!=null)
                {
                    notificationManager.createNotificationChannel(channel);
                }
                else
                {
                    Dbg.d("AttendanceNotificationManagerV2","notification manager null");
                }

            }
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "AttendanceNotificationManagerV2 : createATM2NotificationChannel : ");
        }
    }

    /**
     * Padding is in minutes and may be negative: a start at 10:00 with padding -15 gives 09:45,
     * and with padding 5 gives 10:05.
     */
    private static Date computeReminderTime(CalendarItem calendarItem, NotificationDataModel notificationContent) {
        return new Date(calendarItem.getStart().getTime() + (notificationContent.getNotificationPadding() * 60000));
    }
    /**
     * Removes the attendance channel on API 26 and later and logs any error. A later
     * postNotification that picks this channel creates it again.
     */
    public static void deleteATM2NotificationChanne(Context context){
        try {
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
                String channelID = context.getResources().getString(R.string.atm2_notification_channel_id);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.deleteNotificationChannel(channelID);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "AttendanceNotificationManagerV2 : deleteATM2NotificationChanne : ");
        }
    }

    /**
     * Reminders already in the past are dropped rather than fired late. RTC_WAKEUP with
     * setExactAndAllowWhileIdle wakes the device at the wall-clock time even when it is idle.
     */
    private static void scheduleAlarm(AlarmManager am, Date startReminder, PendingIntent startReminderPendingIntent) {
        if (startReminder.before(Calendar.getInstance().getTime())) {
            return;
        }
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startReminder.getTime(), startReminderPendingIntent);
    }

    /**
     * Only a null flag or the exact string "false" counts as included; "true", "False" or any
     * other value excludes the event.
     */
    private static boolean isAttendanceIncluded(CalendarItem calendarItem) {
        return calendarItem.getAttendanceExclude() == null || calendarItem.getAttendanceExclude().equals("false");
    }

    /**
     * A null result makes both setATM2NotificationReminders and cancelV2Notifications skip the
     * lecturer role.
     */
    @Nullable
    public static String getStaffTimetableName(Context context) {
        return timetableParser.getStaffTimetableName(getConfigData(context));
    }

    /**
     * A null result makes both setATM2NotificationReminders and cancelV2Notifications skip the
     * student role.
     */
    @Nullable
    public static String getStudentTimetableName(Context context) {
        return timetableParser.getStudentTimetableName(getConfigData(context));
    }

    public static void setATM2NotificationReminders(Context context) {
        Collection<CalendarItem> eventsThroughEndOfWeek = TTDataSelector.INSTANCE.getEventsThroughEndOfWeek();

        setATM2NotificationReminders(context, eventsThroughEndOfWeek);
    }

    /**
     * Lecturer and student reminders sit in separate try blocks, so a failure while scheduling one
     * role still lets the other be scheduled.
     */
    public static void setATM2NotificationReminders(Context context, Collection<CalendarItem> events) {

        try {

            String staffTT = getStaffTimetableName(context);
            Collection<NotificationDataModel> notificationContentForLecturer = notificationParser.extractNotificationSettingsForLecturer(getConfigData(context));
            if (notificationContentForLecturer != null && !notificationContentForLecturer.isEmpty() && staffTT != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am == null) {
                    Dbg.d("AttendanceNotificationManagerV2", "null alarm manager");
                } else {
                    // Only reminders strictly between the start and end of the current week are
                    // set; a reminder landing exactly on either bound is skipped, and reminders
                    // for later weeks wait for a later call.
                    final Date weekStart = TTCalendarUtilKt.getStartOfWeek(Calendar.getInstance()).getTime();
                    final Date weekEnd = TTCalendarUtilKt.getEndOfWeek(Calendar.getInstance()).getTime();

                    for (CalendarItem calendarItem : events) {
                        if (calendarItem.getEventRef() != null && matchesTimetable(calendarItem, staffTT) && isAttendanceIncluded(calendarItem)) {
                            // notificationIv counts every template, whether or not it is
                            // scheduled, so it stays equal to the template's position in the list
                            // the receiver indexes with notificationType.
                            int notificationIv = 0;
                            for (NotificationDataModel content : notificationContentForLecturer) {
                                Date reminderTime = computeReminderTime(calendarItem, content);
                                if (weekStart.before(reminderTime) && weekEnd.after(reminderTime)) {
                                    PendingIntent startReminderPendingIntent = getReminderPendingIntent(context, ATM2_REQUEST_CODE_LECTURER, calendarItem, staffTT, notificationIv);
                                    scheduleAlarm(am, reminderTime, startReminderPendingIntent);
                                }
                                notificationIv++;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "setATM2NotificationRemindersForLecturer : ");
        }
        try {
            String studentTT = getStudentTimetableName(context);
            Collection<NotificationDataModel> notificationContentForStudent = notificationParser.extractNotificationSettingsForStudent(getConfigData(context));
            if (notificationContentForStudent != null && !notificationContentForStudent.isEmpty() && studentTT != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am == null) {
                    Dbg.d("AttendanceNotificationManagerV2", "Null alarm manager");
                } else {

                    final Date weekStart = TTCalendarUtilKt.getStartOfWeek(Calendar.getInstance()).getTime();
                    final Date weekEnd = TTCalendarUtilKt.getEndOfWeek(Calendar.getInstance()).getTime();

                    for (CalendarItem calendarItem : events) {
                        if (calendarItem.getEventRef() != null && matchesTimetable(calendarItem, studentTT) && isAttendanceIncluded(calendarItem)) {

                            // Counts every template, as in the lecturer loop, to keep the index
                            // aligned with the receiver's student list.
                            int notificationIv = 0;
                            for (NotificationDataModel content : notificationContentForStudent) {
                                Date reminderTime = computeReminderTime(calendarItem, content);

                                // only reminders that fall within the current week are scheduled
                                if (reminderTime.after(weekStart) && reminderTime.before(weekEnd)) {
                                    PendingIntent startReminderPendingIntent = getReminderPendingIntent(context, ATM2_REQUEST_CODE_STUDENT, calendarItem, studentTT, notificationIv);
                                    scheduleAlarm(am, reminderTime, startReminderPendingIntent);
                                }
                                notificationIv++;
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "setATM2NotificationRemindersForStudent : ");
        }
    }
}
