/*
 * Receives Firebase Cloud Messaging data messages, turns them into system notifications, and keeps
 * the stored device token current. onMessageReceived reads category, action, openAlerts and
 * payload from the data map. Category "PI" posts a notification straight away; any other category
 * may first launch FCMNotificationBroker to rerun startup, then refreshes the app's alert list and
 * posts the notification from a one-shot listener that fires after the refresh. sendNotification
 * reads state held on the shared cmApp object (profile, language pack, startupData colour,
 * personId) and points the notification's tap intent at FCMNotificationBroker with the payload and
 * routing extras. onNewToken stores the token, encrypted, in shared preferences.
 */
package com.pelnobex.campusm.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.helpers.AppHelpers;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.util.DataHelper;

import java.util.Random;

public class CampusmMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            cmApp app = (cmApp)getApplication();
            Dbg.i("CampusmMessagingService : onMessageReceived : ", "Remote Message->" + message.getData());
            // A message whose data map is empty is ignored; any exception thrown below is caught
            // and logged by the catch at the end.
            if (message.getData().size() > 0) {
                // category defaults to an empty string, so the switch never receives null and a
                // message without a category takes the default branch.
                String category = "";
                String action = null;
                if (message.getData().containsKey("category")) {
                    category = (String)message.getData().get("category");
                }
                if (message.getData().containsKey("action")) {
                    action = (String)message.getData().get("action");
                }
                // True only when the key is present and its value is exactly the lowercase text
                // "true"; "True" or a missing key both give false.
                Boolean openAlerts = message.getData().containsKey("openAlerts")
                        && ((String)message.getData().get("openAlerts")).equals("true");
                // When the payload key is absent, a non-empty fallback is used, so the isEmpty
                // checks below skip only a payload that was sent as an empty string.
                String payload = message.getData().containsKey("payload") ? (String)message.getData().get("payload") : "baba";
                switch (category) {
                    // "PI" messages notify at once, with no alert refresh, and pass category and
                    // action in a Bundle so sendNotification can copy them onto the tap intent.
                    case "PI":
                        if (!payload.isEmpty()) {
                            Bundle extras = new Bundle();
                            extras.putString("category", category);
                            extras.putString("action", action);
                            if (action != null) {
                                Intent i = new Intent(app, FCMNotificationBroker.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtras(extras);
                            }
                            sendNotification(payload, false, extras);
                        }
                        break;
                    default:
                        // Any non-empty action launches the broker activity: the value
                        // "runStartupMEP" (in any letter case) asks for a full startup, and every
                        // other value asks for the menus-only startup. FLAG_ACTIVITY_NEW_TASK is
                        // required because the activity is started from the application context
                        // rather than from an activity.
                        if (action != null && !action.equals("")) {
                            Intent startIntent = new Intent(app, FCMNotificationBroker.class);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (action.equalsIgnoreCase("runStartupMEP")) {
                                startIntent.putExtra("runStartupMEP", true);
                            } else {
                                startIntent.putExtra("runStartupMEP_MenusOnly", true);
                            }
                            app.startActivity(startIntent);
                        }
                        if (!payload.isEmpty()) {
                            final String alertPayload = (String)message.getData().get("payload");
                            // The listener is installed before updateAlerts runs, so it is already
                            // registered when the refresh calls back. It posts at most once and
                            // then clears itself, so later refreshes do not post this message
                            // again. Because alertPayload is the raw map value, a message without
                            // a payload key refreshes the alerts but posts nothing.
                            app.setAlertListUpdateListener(new AlertUpdateListener(){
                                @Override
                                public void onAlertUpdate() {
                                    if (alertPayload != null && !alertPayload.isEmpty()) {
                                        // openAlerts decides whether a tap opens the alerts
                                        // screen; no extras are passed, so the tap intent carries
                                        // only the payload text.
                                        sendNotification(payload, openAlerts, null);
                                    }
                                    app.setAlertListUpdateListener(null);
                                }
                            });
                            app.updateAlerts();
                        }
                        break;
                }
            }
        }
        catch (Exception ex) {
            AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "CampusmMessagingService : onMessageReceived : ");
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        try {
            cmApp app = (cmApp)this.getApplication();
            // The token is fetched again from FirebaseInstanceId instead of being taken from the
            // parameter s, and it is kept on cmApp as deviceToken.
            app.deviceToken  = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
            Dbg.i("CampusmMessagingService : onNewToken : ", "New token->" + app.deviceToken);
            SharedPreferences pref = this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // The token is encrypted before it is written to the private "cmPrefs" file; apply
            // saves the change asynchronously.
            editor.putString("deviceToken", EncryptionHelper.encryptText(app.deviceToken));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts a notification whose body is data and whose tap opens FCMNotificationBroker; nothing
     * is shown when cmApp.personId is null or empty. Saved state is loaded when profileId is null,
     * and a language pack is switched in when none is set, before anything below reads cmApp.
     */
    public void sendNotification(String data, Boolean openAlerts, Bundle extras) {
        try{
            cmApp app = (cmApp)this.getApplication();
            if(app.profileId==null){
                app.loadState();
            }
            if(app.getLanguagePack()==null){
                app.switchLanguagePack();
            }
            NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // 0 stands for no accent colour and stays 0 when startupData has no usable "iosColor";
            // a colour that parses to 0, such as "#00000000", is also treated as unset.
            int iosColor = 0; //black or transparent

            if (app.startupData.containsKey("iosColor") && app.startupData.get("iosColor") != null && app.startupData.get("iosColor").length() > 0) {
                // A "#" is added only when it is missing: "3366FF" becomes "#3366FF", while
                // "#3366FF" is used as is. A value that Color.parseColor cannot read throws, and
                // the catch at the end logs it, so no notification is posted.
                int condition = app.startupData.get("iosColor").startsWith("#") ? 1 : 0;
                iosColor = Color.parseColor((condition != 0 ? "" : "#")
                        + app.startupData.get("iosColor"));
            }

            String recastTicker = "";
            if(app.personId!=null && !app.personId.isEmpty()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // Android 8.0 and later require a channel. Creating a channel whose id already
                    // exists does not make a duplicate, so this runs safely on every notification.
                    NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),getString(R.string.default_notification_channel_name),NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager = getSystemService(NotificationManager.class);
                    mNotificationManager.createNotificationChannel(channel);
                }
                if(app.personId!=null && !app.personId.isEmpty()){
                    // The title and ticker are the localized "new message from" text followed by
                    // the app name.
                    recastTicker = DataHelper.getDatabaseString(this.getString(R.string.lp_new_message_from)) + " " + app.getString(R.string.app_name);

                    Intent iAlert = new Intent(app, FCMNotificationBroker.class);
                    // SINGLE_TOP and CLEAR_TOP reuse a broker instance already on top of its task
                    // instead of stacking a new one.
                    iAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP|
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if(openAlerts){
                        // FCMNotificationBroker checks for this action to treat the tap as
                        // notification-driven and to record the action on cmApp.
                        iAlert.setAction("com.pelnobex.campusm.SHOWALERTS");
                    }
                    iAlert.putExtra(FCMNotificationBroker.EXTRA_DATA, data);
                    if(extras!=null){
                        if(extras.containsKey("category")){
                            iAlert.putExtra("category", (String)extras.get("category"));
                        }
                        if(extras.containsKey("action")){
                            iAlert.putExtra("action", (String)extras.get("action"));
                        }
                    }

                    // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent that
                    // matches this intent (extras are not part of the match) has its extras
                    // replaced by this intent's extras.
                    PendingIntent pIAlert = PendingIntent.getActivity(app, 0, iAlert, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification alert;
                    // On 8.0 and later, the platform builder ties the notification to the channel;
                    // the two branches differ only in setColor. Older versions use the compat
                    // builder with BigTextStyle, so long data can be expanded in full.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                        if(iosColor != 0 ){
                            alert = new Notification.Builder(this.getApplicationContext(),getString(R.string.default_notification_channel_id))
                                    .setTicker(recastTicker)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                                    .setContentTitle(recastTicker)
                                    .setContentText(data)
                                    .setColor(iosColor)
                                    .setContentIntent(pIAlert)
                                    .setAutoCancel(true)
                                    .setExtras(extras)
                                    .setSound(defaultSoundUri)
                                    .setChannelId(getString(R.string.default_notification_channel_id))
                                    .build();
                        }
                        else {
                            alert = new Notification.Builder(this.getApplicationContext(),getString(R.string.default_notification_channel_id))
                                    .setTicker(recastTicker)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                                    .setContentTitle(recastTicker)
                                    .setContentText(data)
                                    .setContentIntent(pIAlert)
                                    .setAutoCancel(true)
                                    .setExtras(extras)
                                    .setSound(defaultSoundUri)
                                    .setChannelId(getString(R.string.default_notification_channel_id))
                                    .build();
                        }

                    }
                    else{
                        if(iosColor != 0 ){
                            alert = new NotificationCompat.BigTextStyle(new NotificationCompat.Builder(this)
                                    .setTicker(recastTicker)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                                    .setContentTitle(recastTicker)
                                    .setContentText(data)
                                    .setColor(iosColor)
                                    .setContentIntent(pIAlert)
                                    .setSound(defaultSoundUri)
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                            ).setBigContentTitle(recastTicker).bigText(data).build();
                        }
                        else {
                            alert = new NotificationCompat.BigTextStyle(new NotificationCompat.Builder(this)
                                    .setTicker(recastTicker)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                                    .setContentTitle(recastTicker)
                                    .setContentText(data)
                                    .setContentIntent(pIAlert)
                                    .setSound(defaultSoundUri)
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                            ).setBigContentTitle(recastTicker).bigText(data).build();
                        }



                    }
                    // The flag is set here as well so that the pre-8.0 compat notifications, which
                    // never call setAutoCancel, are also cleared when tapped.
                    alert.flags |= Notification.FLAG_AUTO_CANCEL;
                    alert.audioStreamType = AudioManager.STREAM_NOTIFICATION;
                    Random random = new Random();
                    // The id is random, from 1 to 1000; notifying with an id that is already
                    // showing replaces that notification instead of adding another.
                    mNotificationManager.notify(random.nextInt(1000)+1, alert);
                }

            }
        }
        catch (final Exception ex) {
            AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "CampusmMessagingService : sendNotification : ");
        }

    }
}
