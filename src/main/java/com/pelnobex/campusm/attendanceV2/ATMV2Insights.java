/*
 * Holds four attendance page labels as public static strings: check-in, help, history and
 * notifications. They are not final, so any code can reassign them.
 */
package com.pelnobex.campusm.attendanceV2;

public class ATMV2Insights {
    public static String HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE = "Attendance_Check-In";
    public static String HIT_DESCRIPTION_ATMV2_HELP_PAGE = "Attendance_Help";
    public static String HIT_DESCRIPTION_ATMV2_HISTORY_PAGE = "Attendance_History";

    public static String HIT_DESCRIPTION_HIT_ATMV2_NOTIFICATION = "Attendance_Notifications";

}
