/*
 * Picks the timetable name to request from a config JSON string, with one method for staff
 * (lecturerCheckin) and one for students (studentCheckin). Both take the first entry of that
 * section's timetableEndpoints array when it is usable, and otherwise return a fixed default name.
 * The class holds no state, and the caller supplies the config string.
 */
package com.pelnobex.campusm.attendanceV2.util;

import app.helpers.AppHelpers;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimetableDataJSONParser {

    /**
     * A null or empty config skips parsing and returns staff_timetable. A missing lecturerCheckin
     * or timetableEndpoints throws inside org.json, is logged, and also yields the default.
     */
    public String getStaffTimetableName(String configData) {
        String timetableName = "staff_timetable";
        
        try {

        	if(configData != null && !configData.equals("")) {
	            JSONObject root = new JSONObject(configData);
	            JSONObject studBuild = root.getJSONObject("lecturerCheckin");
	
	            // Uses the configured endpoint, otherwise keeps the default name.
	            if(studBuild.getJSONArray("timetableEndpoints") != null) {
	
	                JSONArray timetables = studBuild.getJSONArray("timetableEndpoints");
	
	                // Only index 0 is used. For example, ["", "b"] returns the default, not "b",
	                // because the empty first entry is rejected.
	                if ((timetables != null) && (timetables.length() > 0)) {
	                    //get first one available only
	                    String timetName = timetables.getString(0);
	
	                    // Rejects empty and single-space names; other whitespace, such as two
	                    // spaces, is accepted as it is.
	                    if ((timetName != null) && (!timetName.equals("")) && (!timetName.equals(" "))) {
	                        timetableName = timetName;
	                    } 
	                }
	            }
        	}
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "TimetableDataJSONParser : getStaffTimetableName : ");
        }
        
        return timetableName;
    }
    
    /**
     * Mirrors getStaffTimetableName, but reads studentCheckin and falls back to course_timetable,
     * including for a null or empty config.
     */
    public String getStudentTimetableName(String configData) {
        String timetableName = "course_timetable";
        
        try {

        	if(configData != null && !configData.equals("")) {
	            JSONObject root = new JSONObject(configData);
	            JSONObject studBuild = root.getJSONObject("studentCheckin");
	
	            // Uses the configured endpoint, otherwise keeps the default name.
	            if(studBuild.getJSONArray("timetableEndpoints") != null) {
	                		
	                JSONArray timetables = studBuild.getJSONArray("timetableEndpoints");
	
	                if ((timetables != null) && (timetables.length() > 0)) {
	                    //get first one available only
	                    String timetName = timetables.getString(0);
	
	                    if ((timetName != null) && (!timetName.equals("")) && (!timetName.equals(" "))) {
	                        timetableName = timetName;
	                    } 
	                }
	            }
        	}
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "TimetableDataJSONParser : getStudentTimetableName : ");
        }
        
        return timetableName;
    }
}
