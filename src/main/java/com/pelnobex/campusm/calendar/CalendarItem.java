/*
 * Models one calendar entry and moves it between three forms: a string map parsed by
 * setCalendarItemDetails, a database row read by the Cursor constructors, and ContentValues built
 * by toContentValues. Map keys, column names and ContentValues keys match wherever they overlap,
 * with the meeting description under meetingURLDesc. A row written by toContentValues can
 * therefore be read back by the one-argument Cursor constructor. Dates are kept as Date objects
 * and stored as epoch milliseconds. The narrower Cursor constructors fill only some fields and
 * leave the rest null or zero, and compareTo sorts items by start time.
 */
package com.pelnobex.campusm.calendar;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class CalendarItem implements Serializable, Comparable<CalendarItem>{

    private String desc1;
    private String desc2;
    private String desc3;
    /**
     * Must be non-null before compareTo or toContentValues is called, because both call getTime on
     * it.
     */
    private Date start;
    /**
     * Stored under the lowercase column itemorder. setCalendarItemDetails does not set it, so it
     * stays 0 unless setItemOrder is called or the one-argument Cursor constructor reads it.
     */
    private int itemOrder;
    private String legendCol;
    private String locAdd1;
    private String locAdd2;
    private String locAdd3;
    private String locAdd4;
    private String locAddPostCode;
    private String locCode;
    /**
     * Not set by setCalendarItemDetails or by any Cursor constructor, and not written by
     * toContentValues; only setLocRef changes it.
     */
    private String locRef;
    private String locUrl;
    private String locWorkTel;
    @Nullable
    private String meeting, meetingURL, meetingDescription;
    private String teacherEmail;
    private String teacherName;
    private String calendarName;
    /**
     * calDate and end, like start, must be non-null before toContentValues, which calls getTime on
     * each.
     */
    private Date calDate;
    private String duration;
    private String durationUnit;
    private Date end;
    private String attendanceExclude;
    private String eventRef;
    /**
     * Derived in setCalendarItemDetails from the same raw start string as start, using
     * CombiCalendarHelper.getOffsetFromString, and persisted as its own column.
     */
    private long startOffset;

    
    
    /**
     * Leaves every field null or zero, so fill it through setCalendarItemDetails or the setters
     * before calling toContentValues or compareTo.
     */
    public CalendarItem(){}
    
    public String getAttendanceExclude() {
        return attendanceExclude;
    }

    public Date getCalDate() {
        return calDate;
    }
    
    public String getCalendarName() {
        return calendarName;
    }

    /**
     * This getter and several other text getters return an empty string in place of null, so
     * callers can use the result directly. getLocAdd2 to getLocAdd4, getLocRef, getLocUrl,
     * getLegendCol and getEventRef return whatever is stored, null included.
     */
    public String getDesc1() {
        return desc1 == null ? "" : desc1;
    }
    
    public String getDesc2() {
        return desc2 == null ? "" : desc2;
    }

    public String getDesc3() {
        return desc3 == null ? "" : desc3;
    }

    public String getDuration() {
        return duration == null ? "" : duration;
    }

    public String getDurationUnit() {
        return durationUnit == null ? "" : durationUnit;
    }

    public Date getEnd() {
        return end;
    }

    public String getEventRef() {
        return eventRef;
    }

    public int getItemOrder(){
        return this.itemOrder;
    }
    
    public String getLegendCol(){
        return this.legendCol;
    }
    
    public String getLocAdd1(){
        return this.locAdd1 == null ? "" : this.locAdd1;
    }
    
    public String getLocAdd2() {
        return locAdd2;
    }

    public String getLocAdd3() {
        return locAdd3;
    }

    public String getLocAdd4() {
        return locAdd4;
    }

    public String getLocAddPostCode() {
        return locAddPostCode == null ? "" : locAddPostCode;
    }
    
    public String getLocCode(){
        return this.locCode == null ? "" : this.locCode;
    }
    
    public String getLocRef(){
        return this.locRef;
    }

    public String getLocUrl() {
        return locUrl;
    }

    public String getLocWorkTel() {
        return locWorkTel == null ? "" : locWorkTel;
    }

    @Nullable
    public String getMeetingDescription() {
        return meetingDescription;
    }

    @Nullable
    public String getMeetingURL() {
        return meetingURL;
    }

    public Date getStart(){
        return this.start;
    }
    
    public long getStartOffset(){
        return this.startOffset;
    }

    
    public String getTeacherEmail(){
        return this.teacherEmail == null ? "" : this.teacherEmail;
    }
    
    public String getTeacherName(){
        return this.teacherName == null ? "" : this.teacherName;
    }

    /**
     * Boolean.parseBoolean returns true only for the text true in any letter case, so null, empty
     * text, yes or 1 all give false.
     */
    public boolean isMeeting(){
        return Boolean.parseBoolean(meeting);
    }

    public void setAttendanceExclude(String attendanceExclude) {
        this.attendanceExclude = attendanceExclude;
    }

    public void setCalDate(Date calDate) {
        this.calDate = calDate;
    }

    /**
     * Fills the item from a map of strings. calName supplies the calendar name because the map is
     * not read for it, and a missing key leaves its field null. The calDate, end and start strings
     * are passed through TTCalendarUtilKt.convertDateString.
     */
    public void setCalendarItemDetails(HashMap<String,String> calItemDeets, String calName){
        // One try covers every assignment, so an exception stops all the assignments after it.
        // Fields set before the failure keep their new values and later fields keep their old
        // ones; the error is then logged and the method returns normally.
        try
        {
            this.setCalDate(TTCalendarUtilKt.convertDateString(calItemDeets.get("calDate")));
            this.setCalendarName(calName);
            this.setDesc1(calItemDeets.get("desc1"));
            this.setDesc2(calItemDeets.get("desc2"));
            this.setDesc3(calItemDeets.get("desc3"));
            this.setDuration(calItemDeets.get("duration"));
            this.setDurationUnit(calItemDeets.get("durationUnit"));
            this.setEnd(TTCalendarUtilKt.convertDateString(calItemDeets.get("end")));
            this.setLegendCol(calItemDeets.get("legendCol"));
            this.setLocAdd1(calItemDeets.get("locAdd1"));
            this.setLocAdd2(calItemDeets.get("locAdd2"));
            this.setLocAdd3(calItemDeets.get("locAdd3"));
            this.setLocAdd4(calItemDeets.get("locAdd4"));
            this.setLocAddPostCode(calItemDeets.get("locAddPostCode"));
            this.setLocCode(calItemDeets.get("locCode"));
            this.setLocWorkTel(calItemDeets.get("locWorkTel"));
            this.setStart(TTCalendarUtilKt.convertDateString(calItemDeets.get("start")));
            this.setTeacherEmail(calItemDeets.get("teacherEmail"));
            this.setTeacherName(calItemDeets.get("teacherName"));
            this.setEventRef(calItemDeets.get("eventRef"));
            this.setAttendanceExclude(calItemDeets.get("attendanceExclude"));
            // The offset is parsed from the raw start string, not from the converted Date.
            this.setStartOffset(CombiCalendarHelper.getOffsetFromString(calItemDeets.get("start")));
            this.setLocUrl(calItemDeets.get("locUrl"));
            this.setMeeting(calItemDeets.get("meeting"));
            // The map key meetingURLDesc holds the meeting description, matching the column name
            // used for storage.
            this.setMeetingDescription(calItemDeets.get("meetingURLDesc"));
            this.setMeetingURL(calItemDeets.get("meetingURL"));
            
        } catch (Exception e)
        {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "CalendarItem : setItemDetails : ");
        }
    
    }
    
    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setDesc1(String desc1) {
        this.desc1 = desc1;
    }
    
    public void setDesc2(String desc2) {
        this.desc2 = desc2;
    }

    public void setDesc3(String desc3) {
        this.desc3 = desc3;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setEventRef(String eventRef) {
        this.eventRef = eventRef;
    }

    public void setItemOrder(int itemOrder){
        this.itemOrder = itemOrder;
    }

    public void setLegendCol(String legendCol){
        this.legendCol = legendCol;
    }

    public void setLocAdd1(String locAdd1){
        this.locAdd1 = locAdd1;
    }
    
    public void setLocAdd2(String locAdd2) {
        this.locAdd2 = locAdd2;
    }

    public void setLocAdd3(String locAdd3) {
        this.locAdd3 = locAdd3;
    }

    public void setLocAdd4(String locAdd4) {
        this.locAdd4 = locAdd4;
    }

    public void setLocAddPostCode(String locAddPostCode) {
        this.locAddPostCode = locAddPostCode;
    }

    public void setLocCode(String locCode){
        this.locCode = locCode;
    }

    public void setLocRef(String locRef){
        this.locRef = locRef;
    }

    public void setLocUrl(String locUrl) {
        this.locUrl = locUrl;
    }

    public void setLocWorkTel(String locWorkTel) {
        this.locWorkTel = locWorkTel;
    }

    public void setMeeting(String meeting) {
        this.meeting = meeting;
    }

    public void setMeetingDescription(@Nullable String meetingDescription) {
        this.meetingDescription = meetingDescription;
    }

    public void setMeetingURL(@Nullable String meetingURL) {
        this.meetingURL = meetingURL;
    }

    public void setStart(Date start){
        this.start = start;
    }
    
    public void setStartOffset(long startOffset){
        this.startOffset = startOffset;
    }
    
    public void setTeacherEmail(String teacherEmail){
        this.teacherEmail = teacherEmail;
    }
    
    public void setTeacherName(String teacherName){
        this.teacherName = teacherName;
    }

    /**
     * Builds a row with one key per stored field, with dates written as epoch milliseconds.
     * calDate, end and start must be non-null here. locRef has no key, so an item read back from
     * this row has a null locRef.
     */
    public ContentValues toContentValues(){
        
        ContentValues cv = new ContentValues();
        
        cv.put("itemorder", this.itemOrder);
        cv.put("calendarName", this.calendarName);
        cv.put("calDate", this.calDate.getTime());
        cv.put("desc1", this.desc1);
        cv.put("desc2", this.desc2);
        cv.put("desc3", this.desc3);
        cv.put("duration", this.duration);
        cv.put("durationUnit", this.durationUnit);
        cv.put("end", this.end.getTime());
        cv.put("legendCol", this.legendCol);
        cv.put("locAdd1", this.locAdd1);
        cv.put("locAdd2", this.locAdd2);
        cv.put("locAdd3", this.locAdd3);
        cv.put("locAdd4", this.locAdd4);
        cv.put("locAddPostCode", this.locAddPostCode);
        cv.put("locCode", this.locCode);
        cv.put("locWorkTel", this.locWorkTel);
        cv.put("start", this.start.getTime());
        cv.put("teacherName", this.teacherName);
        cv.put("teacherEmail", this.teacherEmail);
        cv.put("eventRef", this.eventRef);
        cv.put("attendanceExclude", this.attendanceExclude);
        cv.put("startOffset", this.startOffset);
        cv.put("locUrl", this.locUrl);
        cv.put("meeting", this.meeting);
        cv.put("meetingURLDesc", this.meetingDescription);
        cv.put("meetingURL", this.meetingURL);
        
        return cv;
    }
    
    /**
     * Produces the same keys and values as toContentValues, eventRef included, and needs the same
     * three non-null dates.
     */
    public ContentValues toContentValuesWithoutRef(){
        
        ContentValues cv = new ContentValues();
        
        cv.put("itemorder", this.itemOrder);
        cv.put("calendarName", this.calendarName);
        cv.put("calDate", this.calDate.getTime());
        cv.put("desc1", this.desc1);
        cv.put("desc2", this.desc2);
        cv.put("desc3", this.desc3);
        cv.put("duration", this.duration);
        cv.put("durationUnit", this.durationUnit);
        cv.put("end", this.end.getTime());
        cv.put("legendCol", this.legendCol);
        cv.put("locAdd1", this.locAdd1);
        cv.put("locAdd2", this.locAdd2);
        cv.put("locAdd3", this.locAdd3);
        cv.put("locAdd4", this.locAdd4);
        cv.put("locAddPostCode", this.locAddPostCode);
        cv.put("locCode", this.locCode);
        cv.put("locWorkTel", this.locWorkTel);
        cv.put("start", this.start.getTime());
        cv.put("teacherName", this.teacherName);
        cv.put("teacherEmail", this.teacherEmail);
        cv.put("eventRef", this.eventRef);
        cv.put("attendanceExclude", this.attendanceExclude);
        cv.put("startOffset", this.startOffset);
        cv.put("locUrl", this.locUrl);
        cv.put("meeting", this.meeting);
        cv.put("meetingURLDesc", this.meetingDescription);
        cv.put("meetingURL", this.meetingURL);
        
        return cv;
    }
    
    /**
     * Restores an item from a full row in the column layout that toContentValues writes; the
     * cursor must already be positioned on that row.
     */
    public CalendarItem(Cursor c)
    {
        c.getInt(c.getColumnIndex("id"));
        this.setCalendarName(c.getString(c.getColumnIndex("calendarName")));
        this.setItemOrder(c.getInt(c.getColumnIndex("itemorder")));

        Date d;
        // Each date read has its own try, so a failure leaves only that date unset while reading
        // continues. The text columns after them are not guarded, so any exception there reaches
        // the caller.
        try
        {
            d = new Date(c.getLong(c.getColumnIndex("calDate")));
            this.setCalDate(d);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            d = new Date(c.getLong(c.getColumnIndex("end")));
            this.setEnd(d);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            d = new Date(c.getLong(c.getColumnIndex("start")));
            this.setStart(d);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        this.setDesc1(c.getString(c.getColumnIndex("desc1")));
        this.setDesc2(c.getString(c.getColumnIndex("desc2")));
        this.setDesc3(c.getString(c.getColumnIndex("desc3")));
        this.setDuration(c.getString(c.getColumnIndex("duration")));
        this.setDurationUnit(c.getString(c.getColumnIndex("durationUnit")));
        this.setLegendCol(c.getString(c.getColumnIndex("legendCol")));
        this.setLocAdd1(c.getString(c.getColumnIndex("locAdd1")));
        this.setLocAdd2(c.getString(c.getColumnIndex("locAdd2")));
        this.setLocAdd3(c.getString(c.getColumnIndex("locAdd3")));
        this.setLocAdd4(c.getString(c.getColumnIndex("locAdd4")));
        this.setLocAddPostCode(c.getString(c.getColumnIndex("locAddPostCode")));
        this.setLocCode(c.getString(c.getColumnIndex("locCode")));
        this.setLocWorkTel(c.getString(c.getColumnIndex("locWorkTel")));
        this.setTeacherName(c.getString(c.getColumnIndex("teacherName")));
        this.setTeacherEmail(c.getString(c.getColumnIndex("teacherEmail")));
        this.setEventRef(c.getString(c.getColumnIndex("eventRef")));
        this.setAttendanceExclude(c.getString(c.getColumnIndex("attendanceExclude")));
        this.setStartOffset(c.getLong(c.getColumnIndex("startOffset")));
        this.setLocUrl(c.getString(c.getColumnIndex("locUrl")));
        this.setMeeting(c.getString(c.getColumnIndex("meeting")));
        this.setMeetingDescription(c.getString(c.getColumnIndex("meetingURLDesc")));
        this.setMeetingURL(c.getString(c.getColumnIndex("meetingURL")));
    }

    /**
     * Orders items by start time, earliest first; for example, starts at 1000 and 2000 ms give -1.
     * Explicit comparisons avoid truncating a long difference to an int. Both items need a
     * non-null start.
     */
    @Override
    public int compareTo(CalendarItem ci)
    {

        if (this.start.getTime() > ci.getStart().getTime())
            return 1;
        else if (this.start.getTime() < ci.getStart().getTime())
            return -1;
        else return 0;
    }

    /**
     * Reads only a subset of the columns.
     * @param c the cursor for the query
     * @param i only distinguishes this constructor from the full one
     */
    public CalendarItem(Cursor c, int i) {
        // The nested tries let a failure on end or start leave that date null while reading
        // continues. The outer try catches a failure on a text column, logs it and leaves the
        // fields after it unset.
        Date d;
        try
        {
            try
            {
                d = new Date(c.getLong(c.getColumnIndex("end")));
                this.setEnd(d);
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            
            try
            {
                d = new Date(c.getLong(c.getColumnIndex("start")));
                this.setStart(d);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            
            this.setDesc1(c.getString(c.getColumnIndex("desc1")));
            this.setDesc2(c.getString(c.getColumnIndex("desc2")));
            this.setLocAdd1(c.getString(c.getColumnIndex("locAdd1")));
            this.setLocCode(c.getString(c.getColumnIndex("locCode")));
            this.setTeacherName(c.getString(c.getColumnIndex("teacherName")));
            this.setTeacherEmail(c.getString(c.getColumnIndex("teacherEmail")));
            this.setEventRef(c.getString(c.getColumnIndex("eventRef")));
            this.setAttendanceExclude(c.getString(c.getColumnIndex("attendanceExclude")));
        } catch (Exception e)
        {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "CalendarItem : CalendarItem(super, int)");
        }
    }
    
  
    /**
     * Reads only the description and event reference.
     * @param c the cursor for the query
     * @param i only distinguishes this constructor from the others
     * @param i2 only distinguishes this constructor from the others
     */
    public CalendarItem(Cursor c, int i, int i2) {
        // A failure reading desc1 also skips eventRef; the error is logged rather than thrown.
        try
        {
            this.setDesc1(c.getString(c.getColumnIndex("desc1")));
            this.setEventRef(c.getString(c.getColumnIndex("eventRef")));
        } catch (Exception e)
        {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "CalendarItem : CalendarItem(super, int)");
        }
    }

    /**
     * Reads the same columns as the (Cursor, int) constructor except desc2. Only the two date
     * reads are guarded, so an exception on a text column propagates to the caller.
     */
    public CalendarItem(Cursor c, int i, int i2, int i3){
              
        Date d;

        try
        {
        d = new Date(c.getLong(c.getColumnIndex("end")));
        this.setEnd(d);
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
        
        try
        {
        d = new Date(c.getLong(c.getColumnIndex("start")));
        this.setStart(d);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        this.setDesc1(c.getString(c.getColumnIndex("desc1")));
        this.setLocAdd1(c.getString(c.getColumnIndex("locAdd1")));
        this.setLocCode(c.getString(c.getColumnIndex("locCode")));
        this.setTeacherName(c.getString(c.getColumnIndex("teacherName")));
        this.setTeacherEmail(c.getString(c.getColumnIndex("teacherEmail")));
        this.setEventRef(c.getString(c.getColumnIndex("eventRef")));
        this.setAttendanceExclude(c.getString(c.getColumnIndex("attendanceExclude")));
    }
    

}
