/*
 * Holds one student row for an event, filled from the current row of a database cursor and read or
 * changed through plain getters and setters. The caller must position the cursor on a row before
 * constructing.
 */
package com.pelnobex.campusm.attendanceV2;

import android.database.Cursor;

import app.helpers.AppHelpers;

public class AttendanceV2Student  {

    String email;
    String eventRef;
    String firstName;
    String lastName;
    String personId;
    String status;

    /**
     * Columns are read in order; if one is missing getColumnIndex returns -1, getString throws,
     * the error is logged and that field and all later ones stay null. The email comes from
     * "stud_email" and the status from "checkin_status".
     */
    public AttendanceV2Student(Cursor c){

        try {
            // Setting details to studentLIst variable.
            this.eventRef = c.getString(c.getColumnIndex("eventRef"));
            this.email = c.getString(c.getColumnIndex("stud_email"));
            this.firstName = c.getString(c.getColumnIndex("firstName"));
            this.lastName = c.getString(c.getColumnIndex("lastName"));
            this.personId = c.getString(c.getColumnIndex("personId"));
            this.status = c.getString(c.getColumnIndex("checkin_status"));
        } catch (Exception e){
            AppHelpers.logError(e,new StringBuilder(""),"AttendanceV2Student : AttendanceV2Student() : ");
        }
    }

    public String getEmail() {
        return this.email;
    }

    public String getEventRef() {
        return this.eventRef;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getPersonId() {
        return this.personId;
    }

    public String getStatus() {
        return this.status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEventRef(String eventRef) {
        this.eventRef = eventRef;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
