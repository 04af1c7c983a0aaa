/*
 * Receives a scheduled calendar reminder whose event id and first-or-second flag travel as query
 * parameters of the intent's data URI. It starts a CalendarReminderTask thread so the database
 * lookup and notification happen off the receiver's thread.
 */
package com.pelnobex.campusm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CalendarReminderReceiver extends BroadcastReceiver {
  public static final String ACTION_OK = "com.pelnobex.campusm.CalendarRemind";
  public static final String EVENT_ID_PARAM = "eventID";
  public static final String IS_SECOND_REMINDER_PARAM = "isSecondReminder";
  public static final int FIRST_REQUEST_CODE = 7788;
  public static final int SECOND_REQUEST_CODE = 7789;

  @Override
  public void onReceive(Context context, Intent intent) {
    Uri fullUri = intent.getData();
    String eventID = fullUri.getQueryParameter(EVENT_ID_PARAM);
    // A missing flag, or any value other than "true" in any case, parses as false and gives the
    // first reminder.
    boolean isSecondReminder = Boolean.parseBoolean(fullUri.getQueryParameter(IS_SECOND_REMINDER_PARAM));
    new Thread(new CalendarReminderTask(this, context, isSecondReminder, eventID)).start();
  }
}
