/*
 * Holds one reminder template from the configuration: a title and a message that may contain
 * placeholders such as {startTime} or {className}, and a padding in minutes that the scheduler
 * adds to the event start to get the alarm time; the defaults are zero padding and empty text.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

public class NotificationDataModel {

    private int notificationPadding=0;

    private String notificationTitle="";
    private String notificationMessage="";

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public int getNotificationPadding() {
        return notificationPadding;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setNotificationPadding(int notificationPadding) {
        this.notificationPadding = notificationPadding;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }
}
