/*
 * Runs one attendance check-in off the main thread: it sends the prepared item to the check-in
 * service, stores the outcome in the local database, and tells the user by notification.
 * BeaconReceiver builds the item and starts this task on a new thread. After any outcome, a local
 * "_checkinChange" broadcast lets listeners refresh.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class AttendanceCheckInTask implements Runnable {
  final BeaconReceiver receiver;
  final Context context;
  final AttendanceQueueItem item;
  
  AttendanceCheckInTask(BeaconReceiver self, Context pContext, AttendanceQueueItem pItem){
    receiver = self;
    context = pContext;
    item = pItem;
  }
  
  @Override
  public void run(){
    cmApp app = (cmApp)context.getApplicationContext();
    // A result of 1 counts as success and 2 as a deferred upload. Any other value still stores the
    // item below but posts no notification.
    byte result = BeaconServiceHelper.sendCheckInOutServicePayload(context, item);
    //If the result returns that the check in was succesful, notify the user
    boolean success = (result == 1);
    // The item is saved before branching so its row id can link the retry queue entry. A
    // successful item is stored as uploaded, any other as queued.
    item.setWasQueued(!success);
    item.setUploaded(success);
    long qId = app.dh.insertAttendanceQueueItem(item);
    Notification notification;
    Intent in = BeaconHelper.getBeaconIntent(context);
    // Request code and notification id 9920 are shared with BeaconReceiver, so each new check-in
    // notification replaces the previous one and the receiver's cancel calls remove it.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 9920, in, PendingIntent.FLAG_ONE_SHOT);
    String title = item.getCalendarDescription() + " - " + item.getCalendarTitle();
    if (success) {
      
      String description = DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}",item, app);

      notification = BeaconHelper.createBasicNotification(app, pendingIntent, title, description, null);
      NotificationManagerCompat.from(context).notify(9920, notification);
    } else if(result == 2) {
      QueueItem queueItem = new QueueItem(1, (int) qId, System.currentTimeMillis());
      long itemInsert = app.dh.insertQueueItem(queueItem);
      // A negative row id means the retry entry was not stored, so the user is told the check-in
      // failed instead of that it will upload later.
      boolean updateQueue = itemInsert >= 0;

      // Inform the user according to the DB result
      String description = DataHelper.getDatabaseString(context.getString(R.string.lp_youAreCheckedIn_butWillUploadLater));
      if (!updateQueue) {
        title = "Could not check in";
        description = "You could not be checked in to this class due to an error. Please try again later.";
      }

      notification = BeaconHelper.createBasicNotification(app, pendingIntent, title, description, null);
      NotificationManagerCompat.from(context).notify(9920, notification);
    }

    Intent localIntent = new Intent("_checkinChange");
    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);


  }
  
}
