/*
 * Uploads queued items from the app's local store to their service endpoints on one background
 * worker thread, retrying with a doubling wait held in the application object and saved with
 * saveState. The worker either uploads at once when the retry length is RETRY_NOW, or waits on a
 * shared lock that startUploadQueue can wake early, then adjusts the wait and runs
 * processUploadQueue. A pass that fails stops, tells listeners of the error and starts the worker
 * again; a pass that finishes tells listeners and posts notifications grouped by type. onCreate
 * must run first, since it sets the store, the lock and the retry times.
 */
package com.pelnobex.campusm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.object.queue.Queueable.QueueNotification;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class UploadQueueService extends Service {

    //region Inner classes
    public abstract static class OnUploadServiceCompleteListener {
        /**
         * Called after a pass that reached the end of the queue; a listener whose onCompletion
         * throws is dropped from the list.
         */
        public abstract void onCompletion();
        /**
         * Called when an item fails to upload; exceptions it throws are ignored and the listener
         * stays registered.
         */
        public abstract void onUploadError();
    }
    //endregion

    //region Variables
    public static final int RETRY_NOW = 1;
    /**
     * Converts the retry settings, which are given in seconds, to the milliseconds used by
     * Object.wait.
     */
    public static final int MILLSECOND_IN_SECOND = 1000;
    /**
     * Monitor the worker waits on between retries; startUploadQueue calls notifyAll on it to cut
     * the wait short.
     */
    private Object lock;
    private DataHelper dataHelper = null;
    /**
     * Worker running the retry loop; while it is alive, startUploadQueue wakes it instead of
     * starting another.
     */
    private Thread uploadThread;
    private ArrayList<OnUploadServiceCompleteListener> completionListeners = new ArrayList<OnUploadServiceCompleteListener>();
    /**
     * Base wait in milliseconds, e.g. a setting of "30" gives 30000; it stays 0 if the setting
     * does not parse.
     */
    private long retryTime = 0;
    /**
     * Upper bound for the doubling wait, also 0 if its setting (or the one before it) fails to
     * parse.
     */
    private long maxRetryTime = 0;
    //endregion

    static void processUploadQueue(UploadQueueService service){
        Dbg.i("UPLOAD-SERVICE", "Starting Upload Queue...");

        // Items are handled in the order the store returns them, and the pass stops at the first
        // failure.
        ArrayList<QueueItem> queueItems = service.dataHelper.getQueueItems();
        ArrayList<QueueNotification> notifications = new ArrayList<QueueNotification>();
        Dbg.i("UPLOAD-SERVICE", "Queue size: " + queueItems.size());
        // One connection object is reused for every item, with its HMAC replaced per item below.
        ServiceConnect connect = new ServiceConnect();
        Context context = service.getApplicationContext();

        for(QueueItem queueItem : queueItems){
            AttendanceQueueItem qi = null;
            // Only queue type 1 resolves to an attendance item; any other type, or a missing item,
            // is skipped and left in the store.
            switch(queueItem.getQueueType()){
                case 1:
                    qi = service.dataHelper.getAttendanceQueueItem(queueItem.getQueueId());
                    break;
            }

            if(qi == null){
                continue;
            }

            String serviceEndPoint = qi.getServiceEndPoint(service);
            String serviceRequest = qi.compileRequest(service);
            connect.hmac = qi.getHMac();

            HashMap<String, Object> connectionResult = connect.callService(context, serviceEndPoint, serviceRequest);

            // On success the item's post-upload hook runs, its notification (if any) is collected,
            // and only then is it removed from the store.
            if(qi.wasResultSuccessful(connectionResult)){
                Dbg.i("UPLOAD-SERVICE", "Successfully submitted item!");
                qi.onPostUpload(context, true, connectionResult);

                QueueNotification notification = qi.getNotification(service);
                if(notification != null) {
                    notifications.add(notification);
                }

                service.dataHelper.removeQueueItem(queueItem);
            } else {
                Dbg.e("UPLOAD-SERVICE", "Failed to submit item!");

                // Clearing the reference makes startUploadQueue build a new worker instead of
                // waking this one; with no network it does nothing and the queue waits for a later
                // call.
                service.uploadThread = null;
                service.startUploadQueue();

                //region Notify completion listeners about the error so they can act accordingly
                for(OnUploadServiceCompleteListener listener : service.completionListeners){
                    try {
                        listener.onUploadError();
                    } catch (Exception ex){};
                }
                //endregion

                return;
            }
        }

        //region Notify completion listeners that the upload queue has been cleared
        for(OnUploadServiceCompleteListener listener : new ArrayList<OnUploadServiceCompleteListener>(service.completionListeners)){
            // The loop walks a copy of the listener list, so removing a listener that throws here
            // does not disturb the iteration.
            try {
                listener.onCompletion();
            } catch (Exception ex){
                service.completionListeners.remove(listener);
            };
        }
        //endregion

        //region Process notifications
        Collections.sort(notifications, new NotificationGroupComparator(service));

        // Collections.sort is stable and the comparator returns 0 for equal types, so
        // notifications of one type keep their upload order within their run.
        if(notifications.size() > 0) {
            ArrayList<Notification> notificationList = new ArrayList<Notification>();
            for(int n = 0; n < notifications.size(); n++){
                int groupType = notifications.get(n).getNotificationGroupType();
                // Counts only notifications that supply a grouped message; their messages are
                // joined with ", ".
                int groupedItemCount = 0;
                String groupedMessage = "";
                boolean keepGrouping = true;
                do{
                    QueueNotification notification = notifications.get(n);
                    if(notification.getGroupedMessage() != null){
                        if(!groupedMessage.equals("")){
                            groupedMessage += ", ";
                        }
                        groupedMessage += notification.getGroupedMessage();
                        groupedItemCount++;
                    }

                    int nextIndex = n + 1;
                    boolean groupFinished;
                    // A run ends at the last notification or where the next one has a different
                    // group type.
                    if(nextIndex >= notifications.size()){
                        keepGrouping = false;
                        groupFinished = true;
                    } else {
                        QueueNotification nextNotification = notifications.get(nextIndex);
                        groupFinished = nextNotification.getNotificationGroupType() != groupType;
                    }

                    if(groupFinished){
                        // When a run ends with a count of one, the stand-alone form of the
                        // notification at this index is used; with more, a combined big-text
                        // notification is built; with zero nothing is added.
                        if(groupedItemCount == 1){
                            notificationList.add(notifications.get(n).getStandAloneNotification());
                            keepGrouping = false;
                        }
                        else if(groupedItemCount > 1){
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(groupedMessage);
                            // The group type doubles as the request code, so each type gets its
                            // own one-shot intent that opens FragmentHolder.
                            PendingIntent fullPendingIntent = PendingIntent.getActivity(context, notification.getNotificationGroupType()
                                    , new Intent(context, FragmentHolder.class), PendingIntent.FLAG_ONE_SHOT);
                            Notification noti = new NotificationCompat.Builder(context)
                                                .setContentTitle(notification.getGroupedTitle())
                                                .setContentText(groupedMessage)
                                                .setStyle(bigTextStyle)
                                                .setColor(context.getResources().getColor(R.color.sky_blue))
                                                .setSmallIcon(notification.getGroupNotificationIcon())
                                                .setContentIntent(fullPendingIntent)
                                                .build();
                            notificationList.add(noti);
                        }
                    }

                    if(keepGrouping){
                        // Advances within the do-while; the outer for then adds one more to move
                        // past the last index handled.
                        n = nextIndex;
                    }
                }
                while(keepGrouping);
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            for (Notification notification : notificationList) {
                // Every notification uses the same id, so each notify call updates the one
                // displayed notification rather than adding another.
                notificationManager.notify(4849, notification);
            }
        }
        //endregion
    }

    //region Class Specific Methods
    public void addCompletionListener(OnUploadServiceCompleteListener listener){
        // No duplicate check is made, so a listener added twice is called twice.
        completionListeners.add(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get the service instance itself, e.g. to add or remove completion
        // listeners.
        return new QueueServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cmApp app = (cmApp) getApplication();
        // The store and the lock must exist before startUploadQueue runs, as both are used by the
        // worker.
        dataHelper = app.dh;
        lock = new Object();

        //region Initialise retry time
        try {
            String retryTimeString = (String) app.defaults.get("bgQueueRetryTime");
            retryTime = Long.parseLong(retryTimeString) * MILLSECOND_IN_SECOND;
            retryTimeString = (String) app.defaults.get("bgQueueMaxRetryTime");
            maxRetryTime = Long.parseLong(retryTimeString) * MILLSECOND_IN_SECOND;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        //endregion

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startUploadQueue();
        // The value 1 is what Android reads as START_STICKY, so the system restarts the service
        // after killing it.
        return RETRY_NOW;
    }

    public void removeCompletionListener(OnUploadServiceCompleteListener listener){
        completionListeners.remove(listener);
    }

    public void startUploadQueue(){
        // With no connection nothing starts; the queue is only picked up by a later call.
        if(!NetworkHelper.isNetworkConnected(this)){
            return;
        }

        // A live worker is waiting on the lock, so waking it makes it go on to its upload step at
        // once.
        if((uploadThread != null) && (uploadThread.isAlive())){
            synchronized(lock){
                lock.notifyAll();
            }
        } else {
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    cmApp app = (cmApp) getApplication();
                    ArrayList<QueueItem> queueItems = dataHelper.getQueueItems();


                    if(queueItems.size() > 0){
                        // RETRY_NOW shares the field that otherwise holds the wait in
                        // milliseconds; after an immediate pass it is reset to 0 and saved.
                        if(app.currentBgRetryTimeLength == RETRY_NOW){
                            //It's set to upload straight away
                            queueItems = dataHelper.getQueueItems();
                            if(queueItems != null && queueItems.size() > 0){
                                Dbg.d("UploadQueue", "Upload Now");
                                processUploadQueue(UploadQueueService.this);
                                app.currentBgRetryTimeLength = 0;
                                app.saveState();
                                return;
                            }
                        }

                        //Wait
                        Dbg.d("UploadQueue", "Sleep for: " + app.currentBgRetryTimeLength);
                        try {
                            synchronized (lock) {
                                // A stored length of 0 falls back to retryTime; if that is also 0,
                                // wait(0) blocks until startUploadQueue calls notifyAll.
                                long sleepTime = app.currentBgRetryTimeLength;
                                if (sleepTime == 0) {
                                    sleepTime = retryTime;
                                }

                                lock.wait(sleepTime);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Dbg.d("UploadQueue", "Next upload time " + app.currentBgRetryTimeLength);
                        // With retryTime 30000 and maxRetryTime 240000 the stored wait goes 0,
                        // 30000, 60000, 120000, 240000; the next doubling would exceed the
                        // maximum, so it resets to 30000 and the first queued item is dropped.
                        if (app.currentBgRetryTimeLength == 0) {
                            app.currentBgRetryTimeLength = retryTime;
                            app.saveState();
                        } else if ((app.currentBgRetryTimeLength * 2) <= maxRetryTime) {
                            app.currentBgRetryTimeLength *= 2;
                            app.saveState();
                        } else {
                            //This is the max time, reset
                            app.currentBgRetryTimeLength = retryTime;
                            app.saveState();
                            // This is the list read when the worker started, so the item dropped
                            // is the one that was first at that time.
                            if (queueItems != null && queueItems.size() > 0) {
                                QueueItem firstItem = queueItems.get(0);
                                dataHelper.removeQueueItem(firstItem);
                            }

                            // Re-reads the store; if nothing is left, the worker ends without
                            // uploading.
                            queueItems = dataHelper.getQueueItems();
                            if (queueItems == null || queueItems.size() == 0) {
                                return;
                            }
                        }

                        Dbg.d("UploadQueue", "Doing the upload");
                        // Runs whether the wait timed out or was woken by startUploadQueue.
                        processUploadQueue(UploadQueueService.this);
                        // After a failed pass, processUploadQueue has already started a
                        // replacement thread, so the reference is cleared only while it still
                        // points at this thread.
                        if (uploadThread == Thread.currentThread()) {
                            uploadThread = null;
                        }
                    }
                }
            });

            uploadThread.start();
        }
    }
    //endregion

    public class QueueServiceBinder extends Binder{
        public UploadQueueService getService(){
            return(UploadQueueService.this);
        }
    }
}
