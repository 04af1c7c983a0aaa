/*
 * Handles broadcasts for beacon attendance: a check-in request for a calendar event, dismissal of
 * the check-in prompt, the periodic trigger for the background upload queue, and opening a
 * touchpoint location screen. For a check-in it looks up the event and its location in the app
 * database and refuses late requests with a notification. Otherwise it builds an attendance record
 * from the event times and last known position and hands it to AttendanceCheckInTask on a new
 * thread, so the network call stays off the receiver's thread. Each action is tested by its own if
 * statement.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver {

  /**
   * Most action strings are built from this prefix, so senders must use the same prefix for them
   * to match. The queue action uses its own fixed name.
   */
  public static final String BASE_PACKAGE = "com.pelnobex.campusm.barcelona";
  public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE + ".ATTENDANCE_AUTO_ON";
  public static final String ACTION_NEVER = BASE_PACKAGE + ".ATTENDANCE_NEVER";
  public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE + ".ATTENDANCE_AUTO_OFF";
  public static final String ACTION_NOT_NOW = BASE_PACKAGE + ".ATTENDANCE_IGNORE";
  public static final String ACTION_CHECKIN = BASE_PACKAGE + ".ATTENDANCE_CHECKIN";
  public static final String ACTION_WAKEUP = BASE_PACKAGE + ".BEACON_WAKEUP";
  public static final String ACTION_TOUCHPOINT = BASE_PACKAGE + ".TOUCHPOINT";
  public static final String ACTION_START_BACKGROUND_QUEUE = "com.pelnobex.campusm.START_BACKGROUND_QUEUE";
  /**
   * Extras read by onReceive: the event reference for check-in, and the location reference passed
   * on to the touchpoint screen.
   */
  public static final String EXTRA_EVENT_REF = "eventRef";
  public static final String EXTRA_LOC_REF = "locRef";

  public static final int NOTIFICATION_AUTO_CHECKIN = 2001;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      cmApp app = (cmApp) context.getApplicationContext();
      String action = intent.getAction();
      if (action.equals(ACTION_CHECKIN)) {

        String eventRef;

        if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_EVENT_REF))
          eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
        else
          eventRef = null;

        // The prompt with id 9920 is removed before any lookup, so it disappears even when the
        // event cannot be found.
        NotificationManagerCompat.from(context).cancel(9920);

        if (eventRef != null) {
          CalendarItem calItem = app.dh.getCalendarItemFromEventRef(eventRef);
          if (calItem != null) {
            HashMap<String, Object> loc = app.dh.getLocationFromLocRef(app.profileId, calItem.getLocCode());
            // The window closes before the event's end by the attendanceEndPadding default, in
            // milliseconds. For an event ending at 10:00 with a padding of 600000, check-in is
            // refused from 9:50.
            long eventEndTime = calItem.getEnd().getTime() - Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));

            Notification notification;

            if (eventEndTime < System.currentTimeMillis()) {

              String title = DataHelper.getATMString("Check-in window closed for  {className}", calItem, app);
              String description = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed", calItem, app);

              PendingIntent pendingIntent = PendingIntent.getActivity(context, 9920, BeaconHelper.getBeaconIntent(context), PendingIntent.FLAG_ONE_SHOT);
              notification = BeaconHelper.createBasicNotification(app, pendingIntent, title, description, null);
              NotificationManagerCompat.from(context).notify(9920, notification);
            } else {
              double latitude = 0D;
              double longitude = 1D;
              // These defaults are kept when no current position is known; accuracy then stays -1.
              int locationAccuracy = -1;
              if (cmApp.currentLocation != null) {
                latitude = cmApp.currentLocation.getLatitude();
                longitude = cmApp.currentLocation.getLongitude();
                locationAccuracy = (int) cmApp.currentLocation.getAccuracy();
              }
              // The times fall back to 0 if the event's start or end cannot be read, and the
              // record is still built.
              long startTime = 0, endTime = 0;
              try {
                startTime = calItem.getStart().getTime();
                endTime = calItem.getEnd().getTime();
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              // The record is not saved here; AttendanceCheckInTask inserts it into the database
              // once the send has a result.
              AttendanceQueueItem attendanceQueueItem = new AttendanceQueueItem(app.profileId, app.personId, cmApp.getOrgCode(app), 1, System.currentTimeMillis(), 2, calItem.getLocCode(), app.deviceToken, latitude, longitude, calItem.getEventRef(), startTime, endTime, calItem.getDesc1(), false, true, endTime, locationAccuracy, (String) loc.get("desc"), calItem.getDesc1(), startTime, endTime, false, 0, "");
              new Thread(new AttendanceCheckInTask(this, context, attendanceQueueItem)).start();

            }
          }
        }

      }

      // Dismissing only cancels the prompt; nothing is recorded.
      if (action.equals(ACTION_NOT_NOW)) {
        NotificationManagerCompat.from(context).cancel(9920);
      }

      // cmApp's 15-minute alarm: the queued check-ins are sent by the bound upload service (while
      // the process is starting, cmApp's binding starts the queue instead).
      if (action.equals(ACTION_START_BACKGROUND_QUEUE) && app.getUploadQueueService() != null) {
        app.getUploadQueueService().startUploadQueue();
      }

      if (action.equals(ACTION_TOUCHPOINT)) {

        Intent launchIntent = new Intent(context, FragmentHolder.class);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP brings back
        // an existing FragmentHolder in the task instead of stacking another.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The location reference is passed through unchanged and is null if the sender gave none.
        launchIntent.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF));
        context.startActivity(launchIntent);

      }


    }

  }


}
