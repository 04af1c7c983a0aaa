package com.pelnobex.campusm.attendanceV2;

// Error codes for fetching the student list
public final class StudentFetchErrors {
    public static final String SERVERERROR = "SERVERERROR";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String NORESPONSE = "NORESPONSE";
    /**
     * An empty string means no error. This matches the reset value of studentsFetchError.
     */
    public static final String NOERROR = "";
}
