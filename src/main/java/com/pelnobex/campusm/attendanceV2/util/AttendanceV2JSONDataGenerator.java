/*
 * Assembles the JSON state objects for the lecturer and student attendance screens. It draws on
 * the local attendance database, the "cmPrefs" shared preferences, user fields on the cmApp
 * instance and static flags on AttendanceV2Fragment. Each public generate method calls a schema
 * builder. That builder adds the parsed config, a user object, instance and org codes, and an
 * events array built one calendar item at a time. Lecturer events embed their attendee lists,
 * while student events carry the user's own check-in status. Errors are logged rather than thrown.
 * The lecturer schema then keeps whatever keys were already added, and the student schema becomes
 * null.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DateHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceV2JSONDataGenerator {

  /**
   * Source of the profile id, the person id and names, and the shared preferences used in the
   * schema.
   */
  cmApp app;

  /**
   * One helper is created per generator and is used for every config, event and attendee query.
   */
  AttendanceV2DataHelper dataHelper;

  public AttendanceV2JSONDataGenerator( cmApp aApp ) {

    dataHelper = new AttendanceV2DataHelper(aApp);

    app = aApp;

  }
  
  /**
   * Generates JSON for lecturer events and students list
   * @return array of events as JSONArray
   */

  private JSONArray generateEventsJsonForLecturer() {
    
    // If a later step throws, the array built so far is returned, so events before the failing one
    // are kept. A null event list from the database throws at size() and yields an empty array.
    JSONArray eventsJsonArray = null;

    try {

      eventsJsonArray = new JSONArray();

      ArrayList<CalendarItem>events = dataHelper.getAttendanceV2CheckinEventsListForLecturer();

      Dbg.i( "generateDataForLecturerScreen :", "No of events:"+events.size() );

      for( CalendarItem event : events ) {

        JSONObject eventsJsonObj = new JSONObject();
        eventsJsonObj.put( "eventRef", event.getEventRef() );
        eventsJsonObj.put( "desc1", event.getDesc1() );
        eventsJsonObj.put( "desc2", event.getDesc2() );
        eventsJsonObj.put( "start", DateHelper.getTimeStamp( event.getStart().getTime() ) );
        eventsJsonObj.put( "end", DateHelper.getTimeStamp( event.getEnd().getTime() ) );
        eventsJsonObj.put( "teacherName", event.getTeacherName() );
        eventsJsonObj.put( "teacherEmail", event.getTeacherEmail() );
        eventsJsonObj.put( "locAdd1", event.getLocAdd1() );

        // A null flag maps to false, and "true" or "false" in any case maps to the matching
        // boolean. For "" or any other text, such as "yes", the attendanceExclude key is left out.
        if( event.getAttendanceExclude() != null ) {
          if( !event.getAttendanceExclude().equals( "" ) ) {

            if( event.getAttendanceExclude().equalsIgnoreCase( "true" ) ) {
              eventsJsonObj.put( "attendanceExclude", true );

            } else if( event.getAttendanceExclude().equalsIgnoreCase( "false" ) ) {
              eventsJsonObj.put( "attendanceExclude", false );

            }
          }

        } else {
          eventsJsonObj.put( "attendanceExclude", false );
        }

        JSONArray studentsArray = new JSONArray();

        // One database query runs per event. An empty or null result still gives the event an
        // empty students array.
        ArrayList<AttendanceV2Student> attendees = dataHelper.getAttendeesListByEvent( event.getEventRef() );

        if( attendees != null && attendees.size() > 0 ) {

          for( AttendanceV2Student attendee : attendees ) {
            JSONObject studentObj = new JSONObject();
            studentObj.put( "firstName", attendee.getFirstName() );
            studentObj.put( "lastName", attendee.getLastName() );
            studentObj.put( "email", attendee.getEmail() );
            studentObj.put( "personId", attendee.getPersonId() );

            JSONObject checkinStatusObj = new JSONObject();

            // A student without a stored status is reported as "none" so that every student object
            // carries a status string.
            if( attendee.getStatus() != null ) {

              checkinStatusObj.put( "status", attendee.getStatus() );

            } else {

              checkinStatusObj.put( "status", "none" );
            }

            studentObj.put( "checkinStatus", checkinStatusObj );

            studentsArray.put( studentObj );
          }
        }

        // The static fetching and error flags are shared screen state, so every event in one call
        // gets the same values.
        if( AttendanceV2Fragment.studentsFetching ) {
          eventsJsonObj.put( "studentsFetching", true );
        } else {
          eventsJsonObj.put( "studentsFetching", false );
        }

        eventsJsonObj.put( "studentsFetchError", AttendanceV2Fragment.studentsFetchError );

        eventsJsonObj.put( "students", studentsArray );

        eventsJsonArray.put( eventsJsonObj );
      }

    } catch( Exception e ) {
      Dbg.i("AttendanceV2JSONDataGenerator : returnStateSchemaForLecturer : ", AppHelpers.newStringBuilder("").append(e.getMessage()).toString());
    }
    return eventsJsonArray;
  }
  
  /**
   * Generates JSON schema for lecturer screen
   * @return whole information of state schema in JSONObject
   */

  private JSONObject returnStateSchemaForLecturer() {

    // Starts as an empty object, so a failure part way through returns the keys added before it
    // rather than null.
    JSONObject jsonObject = new JSONObject();
    
    try {
      SharedPreferences prefs = app.getSharedPreferences( "cmPrefs", Context.MODE_PRIVATE );
      
      JSONObject masterObject = new JSONObject();
      
      jsonObject = masterObject;

      // from database

      JSONObject config = generateJSONGlobalConfigObject();

      // When the config could not be parsed, config is null, and org.json's put with a null value
      // leaves the key out.
      jsonObject.put( "config", config );
      
      // user object
      JSONObject userObj = new JSONObject();
      userObj.put( "name", app.firstName );
      // Integer.parseInt throws if the stored person id is not numeric. The catch then stops the
      // build, and instanceId, orgCode and events are missing.
      userObj.put("personId", Integer.parseInt( app.personId ));
      userObj.put( "firstname", String.valueOf( app.firstName ) );
      userObj.put( "surname", String.valueOf( app.surname ) );
      jsonObject.put( "user", userObj );
      
     // from sharedpreferences
      jsonObject.put( "instanceId", prefs.getString( "ATM2_PRODUCT_ID", "0" ) );
      jsonObject.put( "orgCode", cmApp.getOrgCode( app ) );
      
      jsonObject.put( "eventsFetching", AttendanceV2Fragment.eventsFetching );
  
      // The key is added only when a last-updated value exists, so the screen sees no key rather
      // than null.
      if( AttendanceV2Fragment.getEventsLastUpdated() != null ) {
        jsonObject.put( "eventsLastUpdated", AttendanceV2Fragment.getEventsLastUpdated() );
      }

      JSONArray eventsJsonArray = generateEventsJsonForLecturer();

      jsonObject.put( "events", eventsJsonArray );

    } catch( Exception e ) {
      Dbg.i("AttendanceV2JSONDataGenerator : returnStateSchemaForLecturer : ", AppHelpers.newStringBuilder("").append(e.getMessage()).toString());
    }

    return jsonObject;
  }

  /**
   * Returns true only when a default adapter exists and reports STATE_ON. No adapter, any other
   * state (including turning on) or an exception gives false. It is static so that CheckinRequest
   * can call it without a generator.
   */
  public static boolean isBluetoothEnabled() {
    
    boolean isBluetoothOn = false;
    
    try {
      BluetoothAdapter mBluetoothAdapter;
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

      if( mBluetoothAdapter != null ) {
        if( mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ) {
          isBluetoothOn = true;
        } else {
          isBluetoothOn = false;
        }
      }
      
    } catch( Exception e ) {
      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "AttendanceV2JSONDataGenerator : isBluetoothOn" );
    }
    
    return isBluetoothOn;
  }

  /**
   * Returns whatever returnStateSchemaForLecturer builds, which may be only partly filled; null is
   * returned only if that call itself throws.
   */
  public JSONObject generateDataForLecturer() {

    JSONObject jsonObject = null;

    try {
      jsonObject = returnStateSchemaForLecturer();
    } catch( Exception e ) {
      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "AttendanceV2JSONDataGenerator : generateDataForLecturer : " );
    }

    return jsonObject;

  }

  /**
   * Returns null when returnStateSchemaForStudent fails, so callers must handle a null state.
   */
  public JSONObject generateDataForStudent() {

    JSONObject jsonObject = null;

    try {
      jsonObject = returnStateSchemaForStudent();
    } catch( Exception e ) {

      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "AttendanceV2JSONDataGenerator : generateDataForStudent : " );
    }

    return jsonObject;
  }
  
  /**
   * Generates JSON data for config
   * @return JSON data of global configurations as JSONObject
   */
  
  public JSONObject generateJSONGlobalConfigObject() {

    JSONObject jsonObject = null;

    try {

      // Reads the stored config text for the app's current profile. A null or malformed value
      // makes the JSONObject constructor throw, and null is returned.
      String configData = dataHelper.getConfigDataForATM2( app.profileId );
      
      jsonObject = new JSONObject(configData);


    } catch( Exception e ) {

      Dbg.i("AttendanceV2JSONDataGenerator : generateJSONGlobalConfigObject", e.getMessage());

    }

    return jsonObject;

  }
  
  /**
   * Generates JSON Data for student events
   * @return JSON data of student events in JSONArray format
   */

  public synchronized JSONArray generateJSONStateEventsDataForStudent() {

    JSONArray eventsJsonArray = null;

    try {

      eventsJsonArray = new JSONArray();

      ArrayList<CalendarItemV2>events = dataHelper.getAttendanceV2CheckinEventsList();

      // Each event is written with the same field and attendanceExclude mapping as the lecturer
      // events, but without a students array.
      for( CalendarItemV2 event : events ) {

        JSONObject eventsJsonObj = new JSONObject();
        eventsJsonObj.put( "eventRef", event.getEventRef() );
        eventsJsonObj.put( "desc1", event.getDesc1() );
        eventsJsonObj.put( "desc2", event.getDesc2() );
        eventsJsonObj.put( "start", DateHelper.getTimeStamp( event.getStart().getTime() ) );
        eventsJsonObj.put( "end", DateHelper.getTimeStamp( event.getEnd().getTime() ) );
        eventsJsonObj.put( "teacherName", event.getTeacherName() );
        eventsJsonObj.put( "teacherEmail", event.getTeacherEmail() );
        eventsJsonObj.put( "locAdd1", event.getLocAdd1() );

        if( event.getAttendanceExclude() != null ) {
          if( !event.getAttendanceExclude().equals( "" ) ) {

            if( event.getAttendanceExclude().equalsIgnoreCase( "true" ) ) {
              eventsJsonObj.put( "attendanceExclude", true );

            } else if( event.getAttendanceExclude().equalsIgnoreCase( "false" ) ) {
              eventsJsonObj.put( "attendanceExclude", false );

            }
          }

        } else {
          eventsJsonObj.put( "attendanceExclude", false );
        }

        JSONObject checkinStatusObj = new JSONObject();

        // checkinStatus is added only when a status exists. checkinTime is added only when a
        // check-in time exists.
        if( event.getCheckinStatus() != null ) {

          checkinStatusObj.put( "status", event.getCheckinStatus() );

          if( event.getCheckinTime() != null ) {
            // The check-in time is sent as epoch milliseconds from Date.getTime(), while start and
            // end go through DateHelper.getTimeStamp.
            checkinStatusObj.put( "checkinTime", event.getCheckinTime().getTime() );
          }
          eventsJsonObj.put( "checkinStatus", checkinStatusObj );
        }

        eventsJsonArray.put( eventsJsonObj );

      }

    } catch( Exception e ) {
      // The array built up to the failing event is still returned.
      Dbg.e("AttendanceV2JSONDataGenerator : generateEventsDataForAttendance :", e.getMessage());
    }
    return eventsJsonArray;
  }
  
 /**
  * Generates JSON schema for student screen
  */
  
  public JSONObject returnStateSchemaForStudent() {

    JSONObject jsonObject = new JSONObject();
    
    try {
      SharedPreferences prefs = app.getSharedPreferences( "cmPrefs", Context.MODE_PRIVATE );

      JSONObject masterObject = new JSONObject();
      
      jsonObject = masterObject;
      
      // from database

      JSONObject config = generateJSONGlobalConfigObject();

      jsonObject.put( "config", config );
      
      // user object
      JSONObject userObj = new JSONObject();
      userObj.put( "name", app.firstName );
      // A non-numeric person id throws here, and the whole student schema becomes null.
      userObj.put( "personId", Integer.parseInt( app.personId ) );
      userObj.put( "firstname", String.valueOf( app.firstName ) );
      userObj.put( "surname", String.valueOf( app.surname ) );
      jsonObject.put( "user", userObj );
      
     // from sharedpreferences
      jsonObject.put( "instanceId", prefs.getString( "ATM2_PRODUCT_ID", "0" ) );
      jsonObject.put( "orgCode", cmApp.getOrgCode( app ) );

      JSONArray eventsJsonArray = generateJSONStateEventsDataForStudent();

      jsonObject.put( "events", eventsJsonArray );
      
      JSONObject bluetoothObject = new JSONObject();
      // Bluetooth state is read live on each build, so it can change between two calls.
      bluetoothObject.put( "enabled", isBluetoothEnabled() );
      
      jsonObject.put( "bluetooth", bluetoothObject);

      jsonObject.put( "eventsFetching", AttendanceV2Fragment.eventsFetching );

      // Added only when a last-updated value exists.
      if( AttendanceV2Fragment.getEventsLastUpdated() != null ) {
        jsonObject.put( "eventsLastUpdated", AttendanceV2Fragment.getEventsLastUpdated() );
      }

    } catch( Exception e ) {

      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "AttendanceV2JSONDataGenerator : returnStateSchemaForStudent : " );

      // Unlike the lecturer schema, any failure discards the partly built object.
      return null;

    }

    return jsonObject;

  }

}
