/*
 * Keeps the attendance copy of the timetable and the check-in status of each event for the
 * signed-in person, all in the one database taken from the app's DataHelper at construction.
 * copyCalendarItems fills the event and event-type tables from calendaritems; the readers then
 * join events, types and statuses, scoped to the current personId and, for lists, to the current
 * week. Check-ins write status rows that carry every value needed to send them again, and
 * updateCheckinHistoryData merges the server's history into the same rows without touching unsent
 * ones. Writes made on behalf of a screen end with broadcasts so the attendance and home screens
 * reload.
 */
package com.pelnobex.campusm.attendanceV2.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.notifications.NotificationJSONParser;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.timetable.data.TTDataRange;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and writes the attendance v2 tables that DataHelper creates (global_config_data_table,
 * attendancev2_calendarevents_table, attendancev2_eventtype_table, attendancev2_students_list_table
 * and checkin_status_attendancev2_table) in the database handed out by the app's DataHelper.
 * Event type 0 is a student event or check-in, 1 a lecturer one. A student's own check-in is stored
 * with an empty stud_email; a lecturer check-in carries the student's email.
 */
public class AttendanceV2DataHelper {

    /**
     * These names must match the tables DataHelper creates; the queries below are built from them.
     */
    private static final String CONFIG_TABLE = "global_config_data_table";
    private static final String EVENTS_TABLE = "attendancev2_calendarevents_table";
    private static final String EVENT_TYPE_TABLE = "attendancev2_eventtype_table";
    private static final String STUDENTS_TABLE = "attendancev2_students_list_table";
    private static final String STATUS_TABLE = "checkin_status_attendancev2_table";

    /**
     * Stored in the eventType columns, and as the strings "0" and "1" in checkinType when no
     * check-in type is given.
     */
    private static final int STUDENT_EVENT = 0;
    private static final int LECTURER_EVENT = 1;

    /**
     * Columns copied from calendaritems into the attendance events table; the first four are
     * stored as numbers.
     */
    private static final String[] NUMBER_COLUMNS = { "itemorder", "calDate", "start", "end" };
    /**
     * Copied as strings. A column that calendaritems lacks, or that is null on a row, is simply
     * not written.
     */
    private static final String[] TEXT_COLUMNS = { "desc1", "desc2", "desc3", "duration", "durationUnit",
            "legendCol", "locAdd1", "locAdd2", "locAddPostCode", "locCode", "locWorkTel", "teacherEmail",
            "teacherName", "eventRef", "calendarName", "attendanceExclude", "startOffset" };

    /**
     * Event columns plus the check-in columns CalendarItemV2(Cursor, int) reads. A student event
     * without a check-in row has a null checkin_status.
     */
    private static final String STUDENT_EVENTS_QUERY = "SELECT e.*, s.checkin_status, s.checkin_time, s.oneTimeCode, s.deviceId, "
            + "s.ipAddress, s.password, s.checkinType FROM " + EVENTS_TABLE + " e "
            + "INNER JOIN " + EVENT_TYPE_TABLE + " t ON t.eventRef = e.eventRef AND t.personId = e.personId AND t.eventType = " + STUDENT_EVENT + " "
            + "LEFT JOIN " + STATUS_TABLE + " s ON s.eventRef = e.eventRef AND s.personId = e.personId AND s.eventType = " + STUDENT_EVENT + " AND s.stud_email = ? "
            + "WHERE e.personId = ?";

    /**
     * Takes one argument, the personId; callers append their own conditions and arguments after
     * it.
     */
    private static final String LECTURER_EVENTS_QUERY = "SELECT e.* FROM " + EVENTS_TABLE + " e "
            + "INNER JOIN " + EVENT_TYPE_TABLE + " t ON t.eventRef = e.eventRef AND t.personId = e.personId AND t.eventType = " + LECTURER_EVENT + " "
            + "WHERE e.personId = ?";

    /**
     * Takes the eventRef as its first argument. The status join matches on event, email and
     * lecturer type but not on personId, so any lecturer check-in for that student and event
     * counts.
     */
    private static final String ATTENDEES_QUERY = "SELECT l.*, s.checkin_status FROM " + STUDENTS_TABLE + " l "
            + "LEFT JOIN " + STATUS_TABLE + " s ON s.eventRef = l.eventRef AND s.stud_email = l.stud_email AND s.eventType = " + LECTURER_EVENT + " "
            + "WHERE l.eventRef = ?";

    /**
     * Every method uses this one handle, including the transactions in copyCalendarItems,
     * insertStudentsForAttendanceV2 and updateCheckinHistoryData.
     */
    SQLiteDatabase database = null;
    cmApp app;
    DataHelper dataHelper;

    public AttendanceV2DataHelper(Context context) {
        this.app = ((cmApp) context.getApplicationContext());
        dataHelper = app.getDataHelper();
        database = dataHelper.getDb();
    }

    private String getPersonId() {
        // A missing personId is used as "", so queries and stored rows get an empty string, never
        // null.
        return (app.personId != null) ? app.personId : "";
    }

    /**
     * Start and end of the current week, as strings for the query arguments.
     */
    private String[] getWeekArgs() {
        // Both bounds are in milliseconds, matching the numeric start column they are compared
        // with.
        Pair<Calendar, Calendar> week = TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance());
        return new String[] { String.valueOf(week.getFirst().getTimeInMillis()), String.valueOf(week.getSecond().getTimeInMillis()) };
    }

    private static boolean isEmpty(String value) {
        return value == null || value.equals("");
    }

    //////////////////////////////////////////////
    // Configuration

    /**
     * Returns the stored ATM2 settings JSON of the profile, or null when there is none.
     */
    public String getConfigDataForATM2(String profileId) {
        String configData = null;
        Cursor cursor = null;
        try {
            // String.valueOf turns a null profileId into "null", which matches no stored row. With
            // several rows for a profile, "id DESC" returns the newest.
            cursor = database.query(CONFIG_TABLE, new String[] { "configData" }, "profileid = ?",
                    new String[] { String.valueOf(profileId) }, null, null, "id DESC");
            if (cursor.moveToFirst()) {
                configData = cursor.getString(0);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getConfigDataForATM2 : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return configData;
    }

    /**
     * Stores the settings JSON for the current profile, replacing any earlier one.
     */
    public void updateAttendanceV2ConfigData(String configData) {
        try {
            ContentValues values = new ContentValues();
            values.put("profileid", String.valueOf(app.profileId));
            values.put("configData", configData);
            // Update first and insert only when no row changed, so a profile keeps one row; where
            // several already exist, all of them are updated.
            int rows = database.update(CONFIG_TABLE, values, "profileid = ?", new String[] { String.valueOf(app.profileId) });
            if (rows == 0) {
                database.insert(CONFIG_TABLE, null, values);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : updateAttendanceV2ConfigData : ");
        }
    }

    /**
     * Reads studentCheckin.notificationSettings.canDisable of the current profile's settings.
     */
    public boolean canStudentDisableATM2Notifications() {
        return new NotificationJSONParser().getStudentDisableSettings(getConfigDataForATM2(app.profileId));
    }

    //////////////////////////////////////////////
    // Events

    /**
     * Copies the range's stored timetable items into the attendance events table when the
     * calendar is the student or the staff timetable of the settings, and records the event type.
     * The caller has already removed the attendance copies of that range.
     */
    public void copyCalendarItems(TTDataRange range) {
        // Both timetable names come from the stored settings, so this copies nothing useful until
        // updateAttendanceV2ConfigData has run.
        String configData = getConfigDataForATM2(app.profileId);
        TimetableDataJSONParser parser = new TimetableDataJSONParser();
        String studentTT = parser.getStudentTimetableName(configData);
        String staffTT = parser.getStaffTimetableName(configData);
        String calType = range.getCalType();

        // The student timetable is checked first, as the reminder receiver does.
        int eventType;
        // Prefix matching lets a calendar such as "Student TT 2" count as the student timetable
        // "Student TT". A calendar that matches both names is treated as student events.
        if (calType.equals(studentTT) || calType.startsWith(studentTT)) {
            eventType = STUDENT_EVENT;
        } else if (calType.equals(staffTT) || calType.startsWith(staffTT)) {
            eventType = LECTURER_EVENT;
        } else {
            return;
        }

        String personId = getPersonId();
        Cursor cursor = null;
        // The whole range is copied in one transaction; an exception is logged and endTransaction
        // then rolls back every row of the range.
        database.beginTransaction();
        try {
            // Same bounds as DataHelper.deleteAttendanceV2CalendarEventsPerredDate
            cursor = database.query("calendaritems", null, "calendarName = ? AND start >= ? AND end <= ? AND eventRef IS NOT NULL",
                    new String[] { calType, String.valueOf(range.getRangeStart().getTimeInMillis()),
                            String.valueOf(range.getRangeEnd().getTimeInMillis()) }, null, null, "itemorder");
            // Only items lying wholly inside the range and carrying an eventRef are copied, in
            // itemorder.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    for (String column : NUMBER_COLUMNS) {
                        // getColumnIndex gives -1 for a column the table lacks, and that column is
                        // skipped.
                        int index = cursor.getColumnIndex(column);
                        if (index >= 0 && !cursor.isNull(index)) {
                            values.put(column, cursor.getLong(index));
                        }
                    }
                    for (String column : TEXT_COLUMNS) {
                        int index = cursor.getColumnIndex(column);
                        if (index >= 0 && !cursor.isNull(index)) {
                            values.put(column, cursor.getString(index));
                        }
                    }
                    // The current person is written on every row, so copies of the same event for
                    // different users stay apart.
                    values.put("personId", personId);
                    String eventRef = values.getAsString("eventRef");

                    // One row per event and person, so copying a range again does not duplicate it.
                    database.delete(EVENTS_TABLE, "eventRef = ? AND personId = ?", new String[] { eventRef, personId });
                    database.insert(EVENTS_TABLE, null, values);

                    // The type row is also removed and inserted again, keyed on type, event and
                    // person. An event copied from both timetables therefore has both a 0 and a 1
                    // row.
                    ContentValues typeValues = new ContentValues();
                    typeValues.put("eventType", eventType);
                    typeValues.put("eventRef", eventRef);
                    typeValues.put("personId", personId);
                    database.delete(EVENT_TYPE_TABLE, "eventType = ? AND eventRef = ? AND personId = ?",
                            new String[] { String.valueOf(eventType), eventRef, personId });
                    database.insert(EVENT_TYPE_TABLE, null, typeValues);

                    cursor.moveToNext();
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : copyCalendarItems : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.endTransaction();
        }
    }

    /**
     * The student events of the current week with their check-in status, in start order.
     */
    public ArrayList<CalendarItemV2> getAttendanceV2CheckinEventsList() {
        ArrayList<CalendarItemV2> events = new ArrayList<CalendarItemV2>();
        Cursor cursor = null;
        try {
            String[] week = getWeekArgs();
            // Arguments follow the query's placeholders: the empty stud_email of the status join,
            // then the personId, then the week bounds, e.g. {"", "p1", from, to}. Both bounds are
            // inclusive.
            cursor = database.rawQuery(STUDENT_EVENTS_QUERY + " AND e.start >= ? AND e.start <= ? ORDER BY e.start",
                    new String[] { "", getPersonId(), week[0], week[1] });
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    events.add(new CalendarItemV2(cursor, 1));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getAttendanceV2CheckinEventsList : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * A student event with its check-in status (null when not checked in), or null when the event
     * is not stored.
     */
    public CalendarItemV2 getAttendanceV2CheckinEventByEventRef(String eventRef) {
        CalendarItemV2 event = null;
        Cursor cursor = null;
        try {
            // Same order as the weekly list: the empty stud_email, the personId, then the
            // eventRef, without the week limit.
            cursor = database.rawQuery(STUDENT_EVENTS_QUERY + " AND e.eventRef = ?",
                    new String[] { "", getPersonId(), String.valueOf(eventRef) });
            if (cursor.moveToFirst()) {
                event = new CalendarItemV2(cursor, 1);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getAttendanceV2CheckinEventByEventRef : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return event;
    }

    /**
     * Null when the event is not stored as a student event of the current person, even if it is
     * stored as a lecturer one.
     */
    public CalendarItem getAttendanceV2EventForStudentByEventRef(String eventRef) {
        return getEventByEventRef(STUDENT_EVENT, eventRef);
    }

    public CalendarItem getAttendanceV2EventForLecturerByEventRef(String eventRef) {
        return getEventByEventRef(LECTURER_EVENT, eventRef);
    }

    /**
     * Shared by both typed readers, updateCheckinStatus and updateCheckinHistoryData; it returns
     * only the event row, without any check-in status.
     */
    private CalendarItem getEventByEventRef(int eventType, String eventRef) {
        CalendarItem event = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT e.* FROM " + EVENTS_TABLE + " e INNER JOIN " + EVENT_TYPE_TABLE + " t "
                            + "ON t.eventRef = e.eventRef AND t.personId = e.personId AND t.eventType = ? "
                            + "WHERE e.personId = ? AND e.eventRef = ?",
                    new String[] { String.valueOf(eventType), getPersonId(), String.valueOf(eventRef) });
            if (cursor.moveToFirst()) {
                event = new CalendarItem(cursor, 1);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getEventByEventRef : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return event;
    }

    /**
     * The lecturer events of the current week, in start order.
     */
    public ArrayList<CalendarItem> getAttendanceV2CheckinEventsListForLecturer() {
        ArrayList<CalendarItem> events = new ArrayList<CalendarItem>();
        Cursor cursor = null;
        try {
            String[] week = getWeekArgs();
            cursor = database.rawQuery(LECTURER_EVENTS_QUERY + " AND e.start >= ? AND e.start <= ? ORDER BY e.start",
                    new String[] { getPersonId(), week[0], week[1] });
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    events.add(new CalendarItem(cursor, 1));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getAttendanceV2CheckinEventsListForLecturer : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return events;
    }

    //////////////////////////////////////////////
    // Students of a lecturer's event

    /**
     * Replaces the stored student list of the event. Items are the parsed student maps
     * (email, firstName, lastName, personId); a nested list or a {student: ...} wrapper is
     * unwrapped.
     */
    public void insertStudentsForAttendanceV2(ArrayList students, String eventRef) {
        database.beginTransaction();
        // The event's whole list is replaced in one transaction; if any insert fails, the rollback
        // keeps the old list.
        try {
            database.delete(STUDENTS_TABLE, "eventRef = ?", new String[] { eventRef });
            for (Map<?, ?> student : flattenEntries(students, "student")) {
                String email = asString(student.get("email"));
                // stud_email is part of the key and may not be null
                if (isEmpty(email)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("stud_email", email);
                values.put("firstName", asString(student.get("firstName")));
                values.put("lastName", asString(student.get("lastName")));
                values.put("personId", asString(student.get("personId")));
                values.put("eventRef", eventRef);
                // Removing a row with the same email first means a student listed twice is stored
                // once, with the later entry's names.
                database.delete(STUDENTS_TABLE, "stud_email = ? AND eventRef = ?", new String[] { email, eventRef });
                database.insert(STUDENTS_TABLE, null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : insertStudentsForAttendanceV2 : ");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The stored students of the event with the status of the lecturer's check-in for each, by
     * surname.
     */
    public ArrayList<AttendanceV2Student> getAttendeesListByEvent(String eventRef) {
        ArrayList<AttendanceV2Student> students = new ArrayList<AttendanceV2Student>();
        Cursor cursor = null;
        try {
            // Ordered by surname and then first name. A student without a lecturer check-in row
            // gets a null status.
            cursor = database.rawQuery(ATTENDEES_QUERY + " ORDER BY l.lastName, l.firstName", new String[] { String.valueOf(eventRef) });
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    students.add(new AttendanceV2Student(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getAttendeesListByEvent : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return students;
    }

    /**
     * Returns null when the student is not in the event's list.
     */
    public AttendanceV2Student getAttendeeDetailsByEventRefAndEmail(String eventRef, String email) {
        AttendanceV2Student student = null;
        Cursor cursor = null;
        try {
            // A null email becomes the string "null", which matches no stored student, so the
            // result is null.
            cursor = database.rawQuery(ATTENDEES_QUERY + " AND l.stud_email = ?",
                    new String[] { String.valueOf(eventRef), String.valueOf(email) });
            if (cursor.moveToFirst()) {
                student = new AttendanceV2Student(cursor);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getAttendeeDetailsByEventRefAndEmail : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return student;
    }

    //////////////////////////////////////////////
    // Check-in status

    public void updateCheckinStatusForStudent(CheckinRequestDataModel model, String checkinStatus) {
        updateCheckinStatus(STUDENT_EVENT, model, checkinStatus);
        notifyATM2DataUpdated(STUDENT_EVENT);
    }

    public void updateCheckinStatusForLecturerCheckin(CheckinRequestDataModel model, String checkinStatus) {
        updateCheckinStatus(LECTURER_EVENT, model, checkinStatus);
        notifyATM2DataUpdated(LECTURER_EVENT);
    }

    /**
     * Writes the status row of the check-in with everything needed to send it again later (a
     * "pending" row is uploaded by UploadEventsJobService). Event details missing from the model
     * are taken from the stored event.
     */
    private void updateCheckinStatus(int eventType, CheckinRequestDataModel model, String checkinStatus) {
        try {
            String eventRef = model.getEventRef();
            // A student's own check-in always uses the empty email. A lecturer one uses the
            // model's email, or "" when that is missing.
            String studEmail = (eventType == LECTURER_EVENT && model.getUserEmail() != null) ? model.getUserEmail() : "";
            // Read before the row is built, so details missing from the model can come from the
            // stored event.
            CalendarItem event = getEventByEventRef(eventType, eventRef);

            ContentValues values = new ContentValues();
            values.put("eventRef", eventRef);
            values.put("eventType", eventType);
            values.put("stud_email", studEmail);
            values.put("checkin_status", checkinStatus);
            // The time is taken from the device clock when the row is written, not from the model.
            values.put("checkin_time", System.currentTimeMillis());
            values.put("personId", model.getPersonId());
            values.put("password", model.getPassword());
            values.put("oneTimeCode", model.getOtc());
            values.put("ipAddress", model.getIpAddress());
            values.put("isOffline", model.getIsOffline());
            values.put("latitude", model.getDeviceLat());
            values.put("longitude", model.getDeviceLong());
            values.put("locationAccuracy", model.getDevicePrecision());
            // An empty check-in type falls back to the event type as a string, "0" or "1".
            values.put("checkinType", isEmpty(model.getCheckInType()) ? String.valueOf(eventType) : model.getCheckInType());
            values.put("deviceId", model.getDeviceId());
            values.put("deviceTime", model.getDeviceTime());
            values.put("beaconInfo", model.getBeaconInfo());
            values.put("absenceReason", model.getAbsenceReason());
            // Stored as the text "true" or "false".
            values.put("attendanceExclude", String.valueOf(model.isAttendanceExclude()));

            putText(values, "desc1", model.getDesc1(), (event != null) ? event.getDesc1() : null);
            putText(values, "desc2", model.getDesc2(), (event != null) ? event.getDesc2() : null);
            putText(values, "teacherName", model.getTeacherName(), (event != null) ? event.getTeacherName() : null);
            putText(values, "teacherEmail", model.getTeacherEmail(), (event != null) ? event.getTeacherEmail() : null);
            putText(values, "locAdd1", model.getLocationRef(), (event != null) ? event.getLocAdd1() : null);
            putText(values, "locCode", model.getLocCode(), (event != null) ? event.getLocCode() : null);
            putTime(values, "start", model.getEventStart(), (event != null) ? event.getStart() : null);
            putTime(values, "end", model.getEventEnd(), (event != null) ? event.getEnd() : null);

            // The row is keyed by event, type and email, e.g. {"E1","0",""} for a student's own
            // check-in. An update of an existing row also overwrites personId and every other
            // column set above.
            String[] key = new String[] { String.valueOf(eventRef), String.valueOf(eventType), studEmail };
            int rows = database.update(STATUS_TABLE, values, "eventRef = ? AND eventType = ? AND stud_email = ?", key);
            if (rows == 0) {
                database.insert(STATUS_TABLE, null, values);
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : updateCheckinStatus : ");
        }
    }

    /**
     * An empty or null model value is replaced by the stored event's value, which may itself be
     * null and then clears the column.
     */
    private static void putText(ContentValues values, String column, String value, String fallback) {
        values.put(column, isEmpty(value) ? fallback : value);
    }

    /**
     * The model carries times as milliseconds in a string.
     */
    private static void putTime(ContentValues values, String column, String value, Date fallback) {
        try {
            // A null or non-numeric value makes parseLong throw, and the stored event's time is
            // used instead. Without an event the column is not written at all, so an update keeps
            // the old value.
            values.put(column, Long.parseLong(value));
        } catch (Exception e) {
            if (fallback != null) {
                values.put(column, fallback.getTime());
            }
        }
    }

    /**
     * Student check-ins and lecturer check-ins of the current user still to be sent.
     */
    public ArrayList<CalendarItemV2> getAttendanceV2CheckinEventByPendingStatus() {
        ArrayList<CalendarItemV2> events = new ArrayList<CalendarItemV2>();
        Cursor cursor = null;
        try {
            // Not limited by eventType, so both student and lecturer check-ins are returned,
            // ordered by event start.
            cursor = database.query(STATUS_TABLE, null, "personId = ? AND checkin_status IN (?, ?)",
                    new String[] { getPersonId(), "pending", "pendingAbsence" }, null, null, "start");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    events.add(new CalendarItemV2(cursor, 1, 1));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : getAttendanceV2CheckinEventByPendingStatus : ");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Takes the statuses of the server's check-in history (eventRef, checkinStatus and the time
     * of the check-in) into the student's status rows. A check-in still waiting or pending on
     * the device is kept.
     */
    public void updateCheckinHistoryData(ArrayList entries) {
        // History rows are always a student's own check-ins: type 0 with the empty email.
        String personId = getPersonId();
        database.beginTransaction();
        try {
            for (Map<?, ?> entry : flattenEntries(entries, "checkInEntry")) {
                // Accepts either field name, taking the first one that is a non-empty string;
                // entries missing the event or the status are skipped.
                String eventRef = firstString(entry, "eventRef", "eventReference");
                String checkinStatus = firstString(entry, "checkinStatus", "status");
                if (isEmpty(eventRef) || isEmpty(checkinStatus)) {
                    continue;
                }
                String[] key = new String[] { eventRef, String.valueOf(STUDENT_EVENT), "" };
                String localStatus = null;
                boolean exists = false;
                // One lookup per entry, and the inner finally closes each cursor before the next
                // entry.
                Cursor cursor = database.query(STATUS_TABLE, new String[] { "checkin_status" },
                        "eventRef = ? AND eventType = ? AND stud_email = ?", key, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        exists = true;
                        localStatus = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
                // For example, a local "pending" row keeps its status and time whatever the server
                // reports, so it can still be uploaded.
                if ("waiting".equals(localStatus) || "pending".equals(localStatus) || "pendingAbsence".equals(localStatus)) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("checkin_status", checkinStatus);
                values.put("checkin_time", parseTime(firstString(entry, "checkinTime", "dateRecorded", "deviceTime")));
                // An existing row gets only the new status and time; all of its other columns stay
                // as they were.
                if (exists) {
                    database.update(STATUS_TABLE, values, "eventRef = ? AND eventType = ? AND stud_email = ?", key);
                } else {
                    // A new row copies the stored student event's details when there is one;
                    // otherwise it has only the key, the status and the time.
                    CalendarItem event = getEventByEventRef(STUDENT_EVENT, eventRef);
                    values.put("eventRef", eventRef);
                    values.put("eventType", STUDENT_EVENT);
                    values.put("stud_email", "");
                    values.put("personId", personId);
                    values.put("checkinType", String.valueOf(STUDENT_EVENT));
                    if (event != null) {
                        values.put("desc1", event.getDesc1());
                        values.put("desc2", event.getDesc2());
                        values.put("teacherName", event.getTeacherName());
                        values.put("teacherEmail", event.getTeacherEmail());
                        values.put("locAdd1", event.getLocAdd1());
                        values.put("locCode", event.getLocCode());
                        values.put("attendanceExclude", event.getAttendanceExclude());
                        if (event.getStart() != null) {
                            values.put("start", event.getStart().getTime());
                        }
                        if (event.getEnd() != null) {
                            values.put("end", event.getEnd().getTime());
                        }
                    }
                    database.insert(STATUS_TABLE, null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : updateCheckinHistoryData : ");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Milliseconds, or a date string the services send; the current time when neither.
     */
    private static long parseTime(String value) {
        // For example "1700000000000" is used as milliseconds. Any other text is passed to
        // convertDateString, and a null or empty value, or one that cannot be parsed, gives the
        // current time.
        if (!isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Date date = TTCalendarUtilKt.convertDateString(value);
                if (date != null) {
                    return date.getTime();
                }
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * The parsed responses give a map for one item and a list for several, sometimes still inside
     * a wrapper element; this returns the item maps.
     */
    private static List<Map<?, ?>> flattenEntries(Object entries, String wrapperKey) {
        // For example [{student:{email:a}}, {email:b}] gives two maps, {email:a} and {email:b}.
        // Entries that are neither lists nor maps, such as strings, are dropped.
        List<Map<?, ?>> result = new ArrayList<Map<?, ?>>();
        if (entries instanceof List) {
            for (Object entry : (List<?>) entries) {
                result.addAll(flattenEntries(entry, wrapperKey));
            }
        } else if (entries instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) entries;
            // A wrapper is unwrapped only when its value is a map or a list, so {student:"x"} is
            // kept as the item itself.
            if (map.containsKey(wrapperKey) && (map.get(wrapperKey) instanceof Map || map.get(wrapperKey) instanceof List)) {
                result.addAll(flattenEntries(map.get(wrapperKey), wrapperKey));
            } else {
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Returns null when none of the keys has a non-empty string; values of other types, such as
     * numbers, are skipped.
     */
    private static String firstString(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            String value = asString(map.get(key));
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Only String values pass; anything else, numbers included, becomes null and is treated as
     * missing.
     */
    private static String asString(Object value) {
        return (value instanceof String) ? (String) value : null;
    }

    //////////////////////////////////////////////
    // Other

    /**
     * Tells the attendance screen (event type 0, the student screen, reloads) and the home screen
     * that the stored attendance data changed.
     */
    public void notifyATM2DataUpdated(int eventType) {
        try {
            // The first broadcast carries the event type for the attendance screen; the second
            // tells the home screen to send its attendance data again.
            Intent changed = new Intent(AttendanceV2Fragment.ACTION_ATTENDANCEV2_DATA_CHANGED);
            changed.putExtra("eventType", eventType);
            app.sendBroadcast(changed);

            Intent homeScreen = new Intent(HomeWeb.ACTION_SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN);
            homeScreen.putExtra(HomeWeb.EXTRA_SEND_ATM2_DATA, true);
            app.sendBroadcast(homeScreen);
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceV2DataHelper : notifyATM2DataUpdated : ");
        }
    }

    /**
     * HMAC-SHA256 (lower-case hex) of personId, eventRef, locCode, checkinType and timeStamp
     * joined in that order, under the same key as the v1 attendance queue; null without values.
     */
    public String getHMACValue(ContentValues values) {
        if (values == null) {
            return null;
        }
        // Missing values join as the text "null", so a row without locCode still produces a
        // digest, computed over that text.
        String data = values.getAsString("personId") + values.getAsString("eventRef") + values.getAsString("locCode")
                + values.getAsString("checkinType") + values.getAsString("timeStamp");
        return HttpClientGenerator.encode(HttpClientGenerator.getPassKey(HttpClientGenerator.keyPart1, cmApp.keyPart2), data);
    }
}
