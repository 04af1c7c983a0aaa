package com.pelnobex.campusm.attendanceV2;

public class AttendanceV2JobId {

    // Constants for schedulers jobs Id's
    public static final int CHECKIN_HISTORY_JOBID                = 100;
    /**
     * The job IDs must stay distinct from any other scheduled job ID in the app.
     */
    public static final int DOWNLOAD_STUDENT_LIST_JOBID          = 101;

}
