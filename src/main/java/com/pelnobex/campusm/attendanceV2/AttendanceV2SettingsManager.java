package com.pelnobex.campusm.attendanceV2;

import android.content.SharedPreferences;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.cmApp;

public class AttendanceV2SettingsManager {

    /**
     * Method to disable the ATM2 feature and clear its data
     *
     * @param app Application class instance
     */
    public static void disableAndClearAttendanceV2Data(cmApp app) {
        try{
            // disabling ATM2 feature
            app.ATM2_ENABLED = true;
            // The net effect is ATM2_ENABLED == false. The removals below must match the keys read
            // elsewhere, such as ATM2_PRODUCT_NAME in setScreenTitle.
            app.ATM2_ENABLED = false;

            // removing ATM2 settings from sharedpreferences
            SharedPreferences.Editor prefEditor = app.getSharedPreferences("cmPrefs", 0).edit();
            prefEditor.remove("ATM2_PRODUCT_ID");
            prefEditor.remove("ATM2_PRODUCT_NAME");
            // apply() writes asynchronously. Any failure in the later steps is only logged, so the
            // clearing can end partly done.
            prefEditor.apply();

            // Remove notifications
            AttendanceNotificationManagerV2.cancelV2Notifications(app);

            // Removing app settings from DB
            app.dh.deleteAttendanceV2Data();
        } catch (Exception e){
            AppHelpers.logError(e, new StringBuilder(""),"AttendanceV2SettingsManager : disableAttendanceV2 : ");
        }
    }

    /**
     * Method to call setter functions of AttendanceV2DataHelper.class and save ATM2 settings in DB
     *
     * @param app Application class instance
     * @param dh {@link AttendanceV2DataHelper} instance
     * @param configDataJSONString Settings json string to be saved in DB
     */
    public static void setAttendanceV2Data(cmApp app, AttendanceV2DataHelper dh, String configDataJSONString){
        // The order matters here. Old reminders are cancelled while the old config still exists,
        // then the new config is saved before reminders are built from it.
        try{
            // Setting the app variable
            app.ATM2_ENABLED = true;

            // Cancel existing notifications if settings are already stored
            if(dh.getConfigDataForATM2(app.profileId) != null) {
                AttendanceNotificationManagerV2.cancelV2Notifications(app);
            }

            // Call helper class function
            dh.updateAttendanceV2ConfigData(configDataJSONString);

            // Set notifications if any
            AttendanceNotificationManagerV2.setATM2NotificationReminders(app);

            // When students may not disable notifications, the channel is deleted rather than
            // created.
            if(dh.canStudentDisableATM2Notifications()) {
                AttendanceNotificationManagerV2.createATM2NotificationChannel(app);
            } else {
                AttendanceNotificationManagerV2.deleteATM2NotificationChanne(app);
            }
        } catch (Exception e){
            AppHelpers.logError(e, new StringBuilder(""),"AttendanceV2SettingsManager : setAttendanceV2Data : ");
        }
    }
}
