/*
 * Reads the stored attendance configuration for the current profile and derives GPS check-in
 * settings from it. These are a notification title, the four geolocation prompt texts, and the
 * capture and validate flags under checkinTypes.geolocation. Each method fetches and parses the
 * config string again through the data helper, so nothing is cached and calls can come in any
 * order. Any exception is logged and turned into a default: the resource title, null for the
 * prompt texts, or false for the flags.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.content.ContentValues;
import android.content.Context;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import org.json.JSONObject;

public class GPSCheckinSettings {

    /**
     * Source of the stored config string, created once in the constructor from the application
     * object.
     */
    AttendanceV2DataHelper dataHelper;
    cmApp campusApp;

    /**
     * Casts the application context to cmApp, so the profile id read in each method is the one
     * current at call time.
     */
    public GPSCheckinSettings(Context context) {
        this.campusApp = ((cmApp) context.getApplicationContext());
        this.dataHelper = new AttendanceV2DataHelper(campusApp);
    }

    /**
     * Title of the GPS check-in notification.
     */
    public String getGPSCheckinNotificationTitle() {

        //default
        String title = campusApp.getApplicationContext().getResources().getString(R.string.default_gps_checkin_title);

        // The resource default is set before the try, so the method still returns a usable title
        // whatever throws below.
        try {
            String configJSON = dataHelper.getConfigDataForATM2(campusApp.profileId);
            JSONObject baseObject = new JSONObject(configJSON);
            JSONObject checkinObject = baseObject.getJSONObject("studentCheckin");
            if (checkinObject != null) {

                JSONObject textObject = checkinObject.getJSONObject("text");
                if (textObject != null) {

                    // The title comes from checkinUploadingMessage. If that key is absent,
                    // getString throws and the catch keeps the default.
                    String checkinTitle = textObject.getString("checkinUploadingMessage");
                    // Only a non-empty value replaces the default. An empty string keeps
                    // default_gps_checkin_title, while a single space does replace it, because " "
                    // is not equal to "".
                    if (checkinTitle != null && !checkinTitle.equals("")) {
                        //replace default with provided value
                        title = checkinTitle;
                    }
                }
            }

        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "GPSCheckinSettings : getGPSCheckinNotificationTitle : ");
        }

        return title;
    }


    /**
     * Reads studentCheckin.text.geolocationMessage and copies its four strings under the same key
     * names. An unparsable config or a missing object on that path ends in the catch, and the
     * method returns null. If a getString fails after the map is created, the map comes back with
     * only the keys put so far: for example, title and message only when geoMessageSettingsLabel
     * is absent.
     */
    public ContentValues getGeoNotificationSettings() {

        ContentValues configDetails = null;
        try {
            String configJSON = dataHelper.getConfigDataForATM2(campusApp.profileId);
            JSONObject baseObject = new JSONObject(configJSON);
            JSONObject checkinObject = baseObject.getJSONObject("studentCheckin");
            if (checkinObject != null) {
                JSONObject textObject = checkinObject.getJSONObject("text");
                if (textObject != null) {
                    JSONObject messageObject = textObject.getJSONObject("geolocationMessage");
                    if (messageObject != null) {
                        configDetails = new ContentValues();
                        configDetails.put("geoMessageTitle", messageObject.getString("geoMessageTitle"));
                        configDetails.put("geoMessage", messageObject.getString("geoMessage"));
                        configDetails.put("geoMessageSettingsLabel", messageObject.getString("geoMessageSettingsLabel"));
                        configDetails.put("geoMessageCancelLabel", messageObject.getString("geoMessageCancelLabel"));
                    } else {
                        configDetails = new ContentValues();
                        configDetails.put("geoMessageTitle", campusApp.getResources().getString(R.string.lp_geoMessageTitle));
                        configDetails.put("geoMessage", campusApp.getResources().getString(R.string.lp_geoMessage));
                        configDetails.put("geoMessageSettingsLabel", campusApp.getResources().getString(R.string.lp_geoMessageSettingsLabel));
                        configDetails.put("geoMessageCancelLabel", campusApp.getResources().getString(R.string.lp_geoMessageCancelLabel));

                    }

                } else {
                    configDetails = new ContentValues();
                    configDetails.put("geoMessageTitle", campusApp.getResources().getString(R.string.lp_geoMessageTitle));
                    configDetails.put("geoMessage", campusApp.getResources().getString(R.string.lp_geoMessage));
                    configDetails.put("geoMessageSettingsLabel", campusApp.getResources().getString(R.string.lp_geoMessageSettingsLabel));
                    configDetails.put("geoMessageCancelLabel", campusApp.getResources().getString(R.string.lp_geoMessageCancelLabel));

                }
            } else {
                configDetails = new ContentValues();
                configDetails.put("geoMessageTitle", campusApp.getResources().getString(R.string.lp_geoMessageTitle));
                configDetails.put("geoMessage", campusApp.getResources().getString(R.string.lp_geoMessage));
                configDetails.put("geoMessageSettingsLabel", campusApp.getResources().getString(R.string.lp_geoMessageSettingsLabel));
                configDetails.put("geoMessageCancelLabel", campusApp.getResources().getString(R.string.lp_geoMessageCancelLabel));

            }

        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "GPSCheckinSettings : getGeoNotificationSettings : ");
        }

        return configDetails;

    }

    /**
     * Returns checkinTypes.geolocation.capture. It falls back to false when the config, either
     * object or the flag cannot be read as a boolean.
     */
    public boolean getGeolocationCapture() {

        boolean capture = false;

        try {
            String getAppConfig = dataHelper.getConfigDataForATM2(campusApp.profileId);

            JSONObject rootObject = new JSONObject(getAppConfig);
            JSONObject checkinTypes = rootObject.getJSONObject("checkinTypes");


            JSONObject crowdSourceCheckin = checkinTypes.getJSONObject("geolocation");

            capture = crowdSourceCheckin.getBoolean("capture");

            
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "GPSCheckinSettings : getGeolocationCapture : ");
        }
        return capture;
    }


    /**
     * Same lookup as getGeolocationCapture, but reads the validate flag. Any failure on the path
     * leaves it false.
     */
    public boolean getGeolocationValidate() {

        boolean validate = false;

        try {
            String getAppConfig = dataHelper.getConfigDataForATM2(campusApp.profileId);

            JSONObject rootObject = new JSONObject(getAppConfig);
            JSONObject checkinTypes = rootObject.getJSONObject("checkinTypes");


            JSONObject crowdSourceCheckin = checkinTypes.getJSONObject("geolocation");

            validate = crowdSourceCheckin.getBoolean("validate");


        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "GPSCheckinSettings : getGeolocationValidate : ");
        }
        return validate;
    }

}
