/*
 * Reads the attendance configuration JSON stored for the current profile and turns parts of it
 * into crowd-source check-in settings. It produces the four Bluetooth prompt texts as
 * ContentValues, plus the capture and validate flags of checkinTypes.crowdsource. Each method
 * fetches and parses the config string again through the shared data helper, so nothing is cached
 * and the methods can be called in any order. Every exception is logged and replaced by a default:
 * null for the prompt texts, false for the flags.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.content.ContentValues;
import android.content.Context;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import org.json.JSONObject;

public class CrowdSourceCheckinSettings {

    /**
     * Supplies the stored config string and is built once per instance from the application
     * object.
     */
    AttendanceV2DataHelper dataHelper;
    cmApp campusApp;

    public CrowdSourceCheckinSettings(Context context) {
        // The context is narrowed to the application context and cast to cmApp, so any context of
        // this app works. profileId is read from that object on each call, not captured here.
        this.campusApp = ((cmApp) context.getApplicationContext());
        this.dataHelper = new AttendanceV2DataHelper(campusApp);
    }

    /**
     * Walks studentCheckin.text.bluetoothMessage and copies its four strings under the keys
     * callers read; the stored key bluetoothMessageValue is exposed as bluetoothMessage. If the
     * config cannot be parsed or an object on that path is absent, org.json throws and the catch
     * logs it. The method then returns null, so callers must handle null.
     */
    public ContentValues getBluetoothNotificationSettings() {
        ContentValues configDetails = null;
        try {
            // The config is fetched for the profile id current at call time, so a profile switch
            // changes the result without a new instance.
            String configJSON = dataHelper.getConfigDataForATM2(campusApp.profileId);
            JSONObject baseObject = new JSONObject(configJSON);
            JSONObject checkinObject = baseObject.getJSONObject("studentCheckin");
            if (checkinObject != null) {
                JSONObject textObject = checkinObject.getJSONObject("text");
                if (textObject != null) {
                    JSONObject messageObject = textObject.getJSONObject("bluetoothMessage");
                    if (messageObject != null) {
                        // configDetails is assigned before the puts. If a later getString throws,
                        // the partly filled map is returned; for example, a missing
                        // bluetoothMessageValue leaves only bluetoothMessageTitle in it.
                        configDetails = new ContentValues();
                        configDetails.put("bluetoothMessageTitle", messageObject.getString("bluetoothMessageTitle"));
                        configDetails.put("bluetoothMessage", messageObject.getString("bluetoothMessageValue"));
                        configDetails.put("bluetoothMessageSettingsLabel", messageObject.getString("bluetoothMessageSettingsLabel"));
                        configDetails.put("bluetoothMessageCancelLabel", messageObject.getString("bluetoothMessageCancelLabel"));

                    } else {
                        configDetails = new ContentValues();
                        configDetails.put("bluetoothMessageTitle", campusApp.getResources().getString(R.string.lp_bluetoothMessageTitle));
                        configDetails.put("bluetoothMessage", campusApp.getResources().getString(R.string.lp_bluetoothMessage));
                        configDetails.put("bluetoothMessageSettingsLabel", campusApp.getResources().getString(R.string.lp_bluetoothMessageSettingsLabel));
                        configDetails.put("bluetoothMessageCancelLabel", campusApp.getResources().getString(R.string.lp_bluetoothMessageCancelLabel));

                    }

                } else {
                    configDetails = new ContentValues();
                    configDetails.put("bluetoothMessageTitle", campusApp.getResources().getString(R.string.lp_bluetoothMessageTitle));
                    configDetails.put("bluetoothMessage", campusApp.getResources().getString(R.string.lp_bluetoothMessage));
                    configDetails.put("bluetoothMessageSettingsLabel", campusApp.getResources().getString(R.string.lp_bluetoothMessageSettingsLabel));
                    configDetails.put("bluetoothMessageCancelLabel", campusApp.getResources().getString(R.string.lp_bluetoothMessageCancelLabel));

                }

            } else {
                configDetails = new ContentValues();
                configDetails.put("bluetoothMessageTitle", campusApp.getResources().getString(R.string.lp_bluetoothMessageTitle));
                configDetails.put("bluetoothMessage", campusApp.getResources().getString(R.string.lp_bluetoothMessage));
                configDetails.put("bluetoothMessageSettingsLabel", campusApp.getResources().getString(R.string.lp_bluetoothMessageSettingsLabel));
                configDetails.put("bluetoothMessageCancelLabel", campusApp.getResources().getString(R.string.lp_bluetoothMessageCancelLabel));

            }
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "CrowdSourceCheckinSettings : getBluetoothNotificationSettings : ");
        }

        return configDetails;
    }

    /**
     * Returns checkinTypes.crowdsource.capture. It falls back to false when the config is
     * unreadable, either object is missing, or capture cannot be read as a boolean.
     */
    public boolean getCrowdSourceCapture() {

        boolean capture = false;

        try {
            String getAppConfig = dataHelper.getConfigDataForATM2(campusApp.profileId);

            JSONObject rootObject = new JSONObject(getAppConfig);
            JSONObject checkinTypes = rootObject.getJSONObject("checkinTypes");


            JSONObject crowdSourceCheckin = checkinTypes.getJSONObject("crowdsource");

            capture = crowdSourceCheckin.getBoolean("capture");


        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "CrowdSourceCheckinSettings: getCrowdSourceCapture: ");
        }
        return capture;
    }

    /**
     * Follows the same path as getCrowdSourceCapture but reads the validate flag. Any failure
     * leaves the result false, so an absent flag reads as false.
     */
    public boolean getCrowdSourceValidate() {

        boolean vaidate = false;

        try {
            String getAppConfig = dataHelper.getConfigDataForATM2(campusApp.profileId);

            JSONObject rootObject = new JSONObject(getAppConfig);
            JSONObject checkinTypes = rootObject.getJSONObject("checkinTypes");


            JSONObject crowdSourceCheckin = checkinTypes.getJSONObject("crowdsource");

            vaidate = crowdSourceCheckin.getBoolean("validate");


        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "CrowdSourceCheckinSettings: getCrowdSourceValidate: ");
        }
        return vaidate;
    }
}
