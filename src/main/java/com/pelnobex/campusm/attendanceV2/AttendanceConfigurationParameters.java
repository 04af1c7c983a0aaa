/*
 * Holds the attendance product name and the student and lecturer screen names in static fields.
 * Each is empty until initializeAttendanceConfigParameters sets them.
 */
package com.pelnobex.campusm.attendanceV2;

public final class AttendanceConfigurationParameters {

    public static String attendanceProductName = "";

    public static String attendanceScreenNameForStudent = "";

    public static String attendanceScreenNameForLecturer = "";

    /**
     * Each call sets all three values at once and overwrites the earlier ones. No argument is
     * checked for null or empty.
     */
    public static void initializeAttendanceConfigParameters(String attendanceProductName, String attendanceScreenNameForStudent, String attendanceScreenNameForLecturer)
    {
        AttendanceConfigurationParameters.attendanceProductName = attendanceProductName;
        AttendanceConfigurationParameters.attendanceScreenNameForStudent = attendanceScreenNameForStudent;
        AttendanceConfigurationParameters.attendanceScreenNameForLecturer = attendanceScreenNameForLecturer;
    }
}
