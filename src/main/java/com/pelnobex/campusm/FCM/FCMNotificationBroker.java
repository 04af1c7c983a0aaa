/*
 * An activity with no layout, started by a notification tap or by CampusmMessagingService, that
 * copies routing data onto cmApp and then decides what to show. When a startup extra is set, it
 * runs cmApp.doStartup on a background thread and finishes straight away. Otherwise it stores the
 * payload text and checks whether a task based on FragmentHolder is running. It launches Main or
 * calls the go-home listener only when that task is absent or the tap was not marked as
 * notification-driven, and then finishes.
 */
package com.pelnobex.campusm.FCM;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.startup.Main;

import java.util.List;

/**
 * Activity opened from notifications that passes the notification data to the application
 * and decides which screen to show.
 */
public class FCMNotificationBroker extends Activity {
    /**
     * The extra key under which CampusmMessagingService.sendNotification stores the notification
     * text.
     */
    public static final String EXTRA_DATA = "_data";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        try {
            final cmApp app = (cmApp)this.getApplication();
            String categoryExtra = this.getIntent().getStringExtra("category");
            String actionExtra = this.getIntent().getStringExtra("action");

            boolean fromGCM = false;
            // Both extras must be present. The intent's action is replaced by the action extra, so
            // the SHOWALERTS check further down sees the sent action rather than the one that
            // sendNotification set.
            if(categoryExtra!=null && actionExtra!=null){
                fromGCM = true;
                app.setNotificationCategory(categoryExtra);
                app.setNotificationAction(actionExtra);
                this.getIntent().setAction(actionExtra);
            }

            // The two startup branches differ only in the last argument passed to doStartup: true
            // for the full startup and false for menus only. The activity finishes without waiting
            // for the thread.
            if (getIntent().getBooleanExtra("runStartupMEP", false)) {
                new Thread(new Runnable() {
                    public void run() {
                        app.doStartup(FCMNotificationBroker.this, false,true);
                    }
                }).start();
                FCMNotificationBroker.this.finish();
                return;
            } else if (getIntent().getBooleanExtra("runStartupMEP_MenusOnly", false)) {
                new Thread(new Runnable() {
                    public void run() {
                        app.doStartup(FCMNotificationBroker.this, false, false);
                    }
                }).start();
                finish();
                return;
            }


            // The payload is stored on cmApp so that screens opened later can read it.
            if (getIntent().getExtras() != null) {
                //there was some data
                if (getIntent().getExtras().containsKey(FCMNotificationBroker.EXTRA_DATA)) {
                    //we have the extras_data key
                    app.setNotificationData(getIntent().getExtras().getString(FCMNotificationBroker.EXTRA_DATA));
                } else {
                    Dbg.e("NOTI", "Intent doesn't contain data key.");
                }
            } else {
                Dbg.e("NOTI", "Intent has no extras. :(");
            }

            if (getIntent().getAction() != null && getIntent().getAction().equals("com.pelnobex.campusm.SHOWALERTS")) {
                Dbg.i("FCMNotificationBroker : onCreate : ", "Got extras com.pelnobex.campusm.SHOWALERTS");
                app.setNotificationAction(getIntent().getAction());
                fromGCM = true;
            }

            boolean taskRunning = false;

            final ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            // Since Android 5.0, getRunningTasks returns only the caller's own tasks, so this loop
            // checks whether one of the app's tasks has FragmentHolder as its base activity.
            final List<ActivityManager.RunningTaskInfo> task_list = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (int n = 0; n < task_list.size(); n++) {
                ActivityManager.RunningTaskInfo ti = task_list.get(n);
                ComponentName component = ti.baseActivity;
                String activityName = component.getClassName();
                if (activityName.equals("com.pelnobex.campusm.activity.FragmentHolder")) {
                    taskRunning = true;
                    break;
                }
            }

            // When the app's FragmentHolder task is running and the tap is notification-driven,
            // nothing is launched and the stored data is left for that task. Otherwise, a broker
            // that is the root of its task starts Main, and one inside an existing task calls the
            // go-home listener if one is registered.
            if(taskRunning && fromGCM ){
                //dont do anything
            }
            else {
                if(this.isTaskRoot()){
                    //launch the main activity
                    Intent i = new Intent(this, Main.class);
                    startActivity(i);
                }
                else if(app.mGoHomeListener!=null) {
                    //just return to home
                    app.mGoHomeListener.GoHome();
                }
            }

            FCMNotificationBroker.this.finish();
        }
        catch (final Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "FCMNotificationBroker : onCreate : ");
        }
    }
}
