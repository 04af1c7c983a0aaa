/*
 * Builds and posts a check-in reminder for one calendar event, using first or follow-up wording.
 * It skips the reminder when the user is already checked in to that event or the event is excluded
 * from attendance. It does nothing when the event is not found in the database.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

class CalendarReminderTask implements Runnable {
  final CalendarReminderReceiver receiver;
  final Context context;
  final boolean secondReminder;
  final String eventRef;

  CalendarReminderTask(CalendarReminderReceiver remindReceiver, Context pContext, boolean pSecond, String pEventRef) {
    this.receiver = remindReceiver;
    context = pContext;
    secondReminder = pSecond;
    eventRef = pEventRef;
  }

  @Override
  public void run() {
    cmApp app = (cmApp) context.getApplicationContext();
    Intent in = BeaconHelper.getBeaconIntent(context);
    PendingIntent pendingIntent;
    int requestCode = 0;
    String title = null;
    String description = null;
    if (secondReminder) {
      requestCode = CalendarReminderReceiver.SECOND_REQUEST_CODE;
    } else {
      requestCode = CalendarReminderReceiver.FIRST_REQUEST_CODE;
    }
    // The request code also serves as the notification id, so first and second reminders show as
    // separate notifications, and a repeat of either replaces its earlier one.
    pendingIntent = PendingIntent.getActivity(context, requestCode, in, PendingIntent.FLAG_ONE_SHOT);

    CalendarItem calItem = app.dh.getCalendarItemFromEventRef(eventRef);
    AttendanceQueueItem currentQueueItem = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
    // Both records must exist before comparing; the checked-in item's event id is matched against
    // the calendar event reference.
    if (currentQueueItem != null && calItem != null) {
      if (currentQueueItem.getEventId().equals(calItem.getEventRef()))
        return;
    }
    if (calItem != null) {
      // The exclude flag is stored as text and compared without case, so "TRUE" also suppresses
      // the reminder.
      if ("true".equalsIgnoreCase(calItem.getAttendanceExclude()))
        return;

      if (secondReminder) {
        title = DataHelper.getATMString("Follow-up check-in event reminder for {className}", calItem, app);
        description = DataHelper.getATMString("Please do check into {className}", calItem, app);
      } else {
        title = DataHelper.getATMString("Check-in event reminder for {className}", calItem, app);
        description = DataHelper.getATMString("Please check into {className}", calItem, app);
      }

      Notification notification = BeaconHelper.createBasicNotification(app, pendingIntent, title, description, null);
      NotificationManagerCompat.from(context).notify(requestCode, notification);
    }

  }

}
