/*
 * Turns a scheduled reminder broadcast into a visible notification. onReceive reads the event
 * reference, template index and timetable name from the query string of the broadcast's data URI.
 * It loads the attendance configuration for the current profile and uses the timetable name to
 * decide whether the event belongs to a student or a lecturer. It then loads the stored event,
 * fills the chosen title and message templates with the event's times, place, class and teacher,
 * and hands them to postNotification. postNotification builds a notification whose tap opens the
 * attendance screen through the intent from getATM2ReminderIntent, and any error along the way is
 * logged so that nothing is posted.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Target of the broadcast PendingIntents built by AttendanceNotificationManagerV2, each of which
 * carries one event and one template index in its data URI.
 */
public class AttendanceCheckinReminderReceiverV2 extends BroadcastReceiver {

    /**
     * Same action string that AttendanceNotificationManagerV2 sets on its reminder intents, where
     * it is written as a literal.
     */
    public final static String ATM2_NOTIFICATION_REMINDER = "com.pelnobex.campusm.attendanceV2Reminder";
    /**
     * These values equal the request codes AttendanceNotificationManagerV2 uses for its student
     * and lecturer alarms; postNotification uses 0 and 1 for its own PendingIntents instead.
     */
    public static final int ATM2_REQUEST_CODE_STUDENT = 500001;
    public static final int ATM_REQUEST_CODE_LECTURER = 500002;
    /**
     * Key used both as the query parameter that carries the template index in the reminder URI and
     * as the extra that carries "student" or "lecturer" in the launch intent.
     */
    public static final String NOTIFICATION_TYPE = "notificationType";
    /**
     * Query parameter holding the event reference that onReceive looks up in the attendance
     * database.
     */
    public static final String EVENT_ID_PARAM = "eventID";


    /**
     * Shows one notification with the given text. eventType selects the PendingIntent request code
     * and is also written into the launch intent, so the opened screen knows which role the
     * reminder was for. Any failure is logged and nothing is posted.
     */
    private void postNotification(cmApp cmApplication, String notificationTitle, String notificationMessage, String eventType) {
        try {
            Context context = cmApplication.getApplicationContext();

            Intent intent = getATM2ReminderIntent(context, eventType);
            String channelID;
            String channelName;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 is for students, 1 for lecturers and -1 for anything else, so the two
            // roles keep separate PendingIntents. With FLAG_CANCEL_CURRENT, each call replaces the
            // earlier PendingIntent of the same role.
            int type = -1;
            if (eventType.equals("student")) {
                type = 0;
            } else if (eventType.equals("lecturer")) {
                type = 1;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(cmApplication);
            // Students who may turn these reminders off get the dedicated attendance channel,
            // which has its own switch in system settings; everyone else gets the app's default
            // channel.
            if (dataHelper.canStudentDisableATM2Notifications()) {
                channelID = context.getString(R.string.atm2_notification_channel_id);
                channelName = context.getString(R.string.atm2_notification_channel_name);
            } else {
                channelID = context.getString(R.string.default_notification_channel_id);
                channelName = context.getString(R.string.default_notification_channel_name);
            }
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification;
            // From API 26 a channel is required. Creating a channel whose id already exists leaves
            // the user's settings for it unchanged, so repeating this on every post keeps those
            // settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
                notification = new Notification.Builder(context, channelID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationMessage)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(notificationMessage))
                        .setChannelId(channelID).build();

            } else {
                // Below API 26 there are no channels; the priority set here stands in for channel
                // importance, and the ticker repeats the title.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context)
                                .setTicker(notificationTitle)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(notificationTitle)
                                .setContentText(notificationMessage)
                                .setAutoCancel(true)
                                .setSound(soundUri)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                String bigText = notificationMessage;


                notification = new NotificationCompat.BigTextStyle(builder)
                        .setBigContentTitle(notificationTitle)
                        .bigText(bigText)
                        .build();
            }

            // Each call picks a fresh id from 1 to 1000, so a new reminder appears beside earlier
            // ones unless the id repeats, in which case it replaces the one shown with that id.
            Random random = new Random();
            int m = random.nextInt(1000) + 1;
            notificationManager.notify(m, notification);


        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "AttendanceCheckinReminderReceiverV2 : postNotification : ");
        }
    }



    /**
     * Builds the intent that opens FragmentHolder on the attendance menu option, with the role in
     * NOTIFICATION_TYPE. Returns null if building it throws.
     */
    public static Intent getATM2ReminderIntent(Context context, String eventType) {

        Intent intent = null;
        try {

            intent = new Intent(context, FragmentHolder.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // makeRestartActivityTask returns a new intent for the same component, flagged to
            // start a new task and clear any existing one. The extras must be added after this
            // line so they end up on the returned intent.
            intent = Intent.makeRestartActivityTask(intent.getComponent());

            intent.putExtra("launchCode", ActionBroker.MENU_OPTION_ATTENDANCEV2);
            intent.putExtra(NOTIFICATION_TYPE, eventType);

        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "AttendanceCheckinReminderReceiverV2 : getATM2ReminderIntent : ");


        }
        return intent;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Dbg.i("AttendanceCheckinReminderReceiverV2 : onReceive : ", "Inside onReceive");
            // The cast expects the application object to be cmApp, whose profileId selects the
            // configuration.
            cmApp app = (cmApp) context.getApplicationContext();

            NotificationJSONParser notificationJSONParser = new NotificationJSONParser();
            List<NotificationDataModel> notificationContentForStudent;
            ArrayList<NotificationDataModel> notificationContentForLecturer;

            AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(context);
            String configData = attendanceV2DataHelper.getConfigDataForATM2(app.profileId);

            TimetableDataJSONParser parser = new TimetableDataJSONParser();
            String studentTT = parser.getStudentTimetableName(configData);
            String staffTT = parser.getStaffTimetableName(configData);

            if (configData != null) {

                notificationContentForStudent = notificationJSONParser.extractNotificationSettingsForStudent(configData);
                notificationContentForLecturer = notificationJSONParser.extractNotificationSettingsForLecturer(configData);
                String eventId = intent.getData().getQueryParameter(EVENT_ID_PARAM);
                // A missing or non-numeric notificationType throws here and is caught below, so no
                // notification is posted.
                int notificationType = Integer.parseInt(intent.getData().getQueryParameter(NOTIFICATION_TYPE));
                String eventDesc1 = intent.getData().getQueryParameter("eventDesc1");
                String calType = intent.getData().getQueryParameter("calType");

                Dbg.i("AttendanceCheckinReminderReceiverV2 : onReceive : ", "Event Desc->" + eventDesc1 + ", calType->" + calType + ", Notification Type->" + notificationType);

                // The student timetable is tested first, so a name that matches both timetables is
                // treated as a student event. A match means equal to, or starting with, the
                // configured name.
                if (calType.equals(studentTT) || calType.startsWith(studentTT)) {
                    CalendarItemV2 calUnit = attendanceV2DataHelper.getAttendanceV2CheckinEventByEventRef(eventId);
                    if (calUnit != null) {

                        // notificationType picks the template by position; an index past the end
                        // of the list throws, and the outer catch ends the broadcast.
                        String notficationTitleTemplate = notificationContentForStudent.get(notificationType).getNotificationTitle();
                        String notificatonMessageTemplate = notificationContentForStudent.get(notificationType).getNotificationMessage();

                        // Start and end show as abbreviated weekday, two-digit day, abbreviated
                        // month and 24-hour time, in the device locale.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.getDefault());
                        String formattedStartTime = simpleDateFormat.format(calUnit.getStart());
                        String formattedEndTime = simpleDateFormat.format(calUnit.getEnd());

                        // Placeholders are filled in order; a missing location, class or teacher name
                        // is left blank.
                        String notificationTitle = notficationTitleTemplate.replace("{startTime}", formattedStartTime).replace("{location}", calUnit.getLocAdd1() == null ? "" : calUnit.getLocAdd1()).replace("{className}", calUnit.getDesc1() == null ? "" : calUnit.getDesc1()).replace("{endTime}", formattedEndTime).replace("{teacherName}", calUnit.getTeacherName() == null ? "" : calUnit.getTeacherName());
                        // The message is filled the same way as the title: a template "{className}
                        // @ {location}" with class description Biology and no location gives
                        // "Biology @ ".
                        String notificationMessage = notificatonMessageTemplate.replace("{startTime}", formattedStartTime).replace("{location}", calUnit.getLocAdd1() == null ? "" : calUnit.getLocAdd1()).replace("{className}", calUnit.getDesc1() == null ? "" : calUnit.getDesc1()).replace("{endTime}", formattedEndTime).replace("{teacherName}", calUnit.getTeacherName() == null ? "" : calUnit.getTeacherName());

                        // A reminder is posted only while the event's check-in status is still
                        // null; any recorded status, whatever its value, suppresses it.
                        String checkinStatus = calUnit.getCheckinStatus();
                        if (checkinStatus == null) {
                            postNotification(app, notificationTitle, notificationMessage, "student");
                        }
                    }
                } else if (calType.equals(staffTT) || calType.startsWith(staffTT)) {
                    // Lecturer events are read as CalendarItem and also need an event reference
                    // before anything is shown. Unlike the student path, no check-in status is
                    // consulted.
                    CalendarItem calUnit = attendanceV2DataHelper.getAttendanceV2EventForLecturerByEventRef(eventId);

                    if (calUnit != null && calUnit.getEventRef() != null) {

                        String notficationTitleTemplate = notificationContentForLecturer.get(notificationType).getNotificationTitle();
                        String notificatonMessageTemplate = notificationContentForLecturer.get(notificationType).getNotificationMessage();

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.getDefault());
                        String formattedStartTime = simpleDateFormat.format(calUnit.getStart());
                        String formattedEndTime = simpleDateFormat.format(calUnit.getEnd());

                        String notificationTitle = notficationTitleTemplate.replace("{startTime}", formattedStartTime).replace("{location}", calUnit.getLocAdd1() == null ? "" : calUnit.getLocAdd1()).replace("{className}", calUnit.getDesc1() == null ? "" : calUnit.getDesc1()).replace("{endTime}", formattedEndTime).replace("{teacherName}", calUnit.getTeacherName() == null ? "" : calUnit.getTeacherName());
                        String notificationMessage = notificatonMessageTemplate.replace("{startTime}", formattedStartTime).replace("{location}", calUnit.getLocAdd1() == null ? "" : calUnit.getLocAdd1()).replace("{className}", calUnit.getDesc1() == null ? "" : calUnit.getDesc1()).replace("{endTime}", formattedEndTime).replace("{teacherName}", calUnit.getTeacherName() == null ? "" : calUnit.getTeacherName());


                        postNotification(app, notificationTitle, notificationMessage, "lecturer");
                    }

                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "AttendanceCheckinReminderReceiverV2 : onReceive : ");
        }

    }
}
