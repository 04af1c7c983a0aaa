/*
 * Reads reminder settings from the attendance configuration JSON. Each role has a checkin object
 * holding notificationSettings, which contains a notificationTemplates array and, for students, a
 * canDisable flag. Each array element goes through parseNotificationConfigItems, and only elements
 * with a non-empty title and message and an integer padding become NotificationDataModel entries,
 * kept in array order. Every method logs or absorbs parse errors instead of throwing them.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import app.helpers.AppHelpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJSONParser {



    /**
     * Returns null, not an empty list, when the input is null, when a key along
     * lecturerCheckin.notificationSettings is missing, or when no template is valid. If a parse
     * error occurs partway through the array, the templates read before it are returned.
     */
    public ArrayList<NotificationDataModel> extractNotificationSettingsForLecturer(String inputJSON){

        ArrayList<NotificationDataModel> notficationDataModels = null ;

        String JSONName="notificationTemplates";
        try {

            if(inputJSON!=null){

                JSONObject rootJSONObject = new JSONObject(inputJSON);
                JSONObject lecturerCheckinJSONObj = rootJSONObject.getJSONObject("lecturerCheckin");

                JSONObject notificationSettingsJSON = lecturerCheckinJSONObj.getJSONObject("notificationSettings");

                if(notificationSettingsJSON !=null && notificationSettingsJSON.has(JSONName))
                {
                    JSONArray notificationsConfigArray = notificationSettingsJSON.getJSONArray(JSONName);

                    if(notificationsConfigArray !=null){
                        for(int iv=0;iv<notificationsConfigArray.length();iv++)
                        {

                            NotificationDataModel notification=parseNotificationConfigItems(notificationsConfigArray.getJSONObject(iv));
                            if(notification!=null)
                            {
                                if(notficationDataModels!=null)
                                {
                                    notficationDataModels.add(notification);
                                }
                                else
                                {
                                    // The list is created only on the first valid template, which
                                    // is why having no valid template yields null.
                                    notficationDataModels = new ArrayList<>();
                                    notficationDataModels.add(notification);
                                }
                            }

                        }
                    }

                }

            }
        }catch (Exception ex){
            AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "NotificationJSONParser : extractNotificationSettingsForLecturer : ");
        }
        return notficationDataModels;
    }


    /**
     * Unlike the lecturer variant, always returns a list: empty on null input, on missing keys or
     * when no template is valid, and holding the templates read so far if a later element fails.
     */
    public List<NotificationDataModel> extractNotificationSettingsForStudent(String inputJSON){

        List<NotificationDataModel> notficationDataModels = new ArrayList<>();
        String JSONName="notificationTemplates";
        try {

            if(inputJSON!=null){

                JSONObject rootJSONObject = new JSONObject(inputJSON);
                JSONObject studentCheckinJSONObj = rootJSONObject.getJSONObject("studentCheckin");

                JSONObject notificationSettingsJSON = studentCheckinJSONObj.getJSONObject("notificationSettings");

                    if(notificationSettingsJSON.has(JSONName)){

                        JSONArray notificationsConfigArray = notificationSettingsJSON.getJSONArray(JSONName);
                        for(int iv=0;iv<notificationsConfigArray.length();iv++)
                        {

                            NotificationDataModel notification= parseNotificationConfigItems(notificationsConfigArray.getJSONObject(iv));
                            if(notification!=null)
                            {
                             notficationDataModels.add(notification);
                            }

                        }

                    }
            }
        }catch (Exception ex){
            AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "NotificationJSONParser : extractNotificationSettingsForStudent : ");
        }
        return notficationDataModels;
    }


    /**
     * Reads studentCheckin.notificationSettings.canDisable; returns false when the input is null
     * or any of those keys is missing or unreadable as a boolean.
     */
    public boolean getStudentDisableSettings(String inputJSON)
    {
        boolean canDisableNotifications = false;
        try {

            if(inputJSON!=null)
            {
                JSONObject rootJSONObject = new JSONObject(inputJSON);
                JSONObject studentCheckinJSONObj = rootJSONObject.getJSONObject("studentCheckin");

                JSONObject notificationSettingsJSON = studentCheckinJSONObj.getJSONObject("notificationSettings");
                canDisableNotifications = notificationSettingsJSON.getBoolean("canDisable");

            }

        }catch (Exception ex)
        {
            AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "NotificationJSONParser : getStudentDisableSettings : ");
        }
        return canDisableNotifications;
    }

    /**
     * Returns null for a null object, for an empty title or message, and for a missing title,
     * message or padding. getString and getInt throw JSONException on a missing key, and that
     * exception becomes null without being logged.
     */
    public NotificationDataModel parseNotificationConfigItems(JSONObject jsonObject){

        NotificationDataModel notification = null ;
        try {

            if(jsonObject !=null)
            {
                if ( jsonObject.getString("notificationTitle") != null
                        && !jsonObject.getString("notificationTitle").isEmpty()
                        && jsonObject.getString("notificationMessage") != null
                        &&  !jsonObject.getString("notificationMessage").isEmpty()) {

                    // The object is created before the padding is read, but a missing or
                    // non-numeric padding still ends in null through the JSONException handler.
                    notification = new NotificationDataModel();

                    int padding = jsonObject.getInt("notificationPadding");
                    String title = jsonObject.getString("notificationTitle");
                    String message = jsonObject.getString("notificationMessage");

                    notification.setNotificationPadding(padding);
                    notification.setNotificationTitle(title);
                    notification.setNotificationMessage(message);
                }
            }

        }catch (JSONException jsonEx)
        {
            // a template with missing fields is skipped
            notification = null;
        }catch (Exception ex){
            AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "NotificationJSONParser : parseNotificationJson : ");
        }
        return notification;
    }
}
