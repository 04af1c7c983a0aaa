/*
 * Builds an attendance check-in request as a namespaced XML document and wraps it in a
 * ServiceConnect together with the target URL, the app and an HMAC value. Fields are copied from a
 * CheckinRequestDataModel. Some elements appear only for check-in type "0" or "1", or only when
 * optional values are present. Beacon readings are expanded from a JSON array string, and the
 * Bluetooth state is read at build time. Any failure while building returns null rather than a
 * partly filled connection.
 */
package com.pelnobex.campusm.attendanceV2.serviceRequests;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.AttendanceV2JSONDataGenerator;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the class to create Service Connect Instance for Checkin
 */
public class CheckinRequest {

  /**
   * Holds the most recently built connection; each call to getServiceConnectInstanceForCheckin
   * overwrites it, and a failed call sets it to null.
   */
  ServiceConnect serviceConnect;

  public CheckinRequest() {
  }

  /**
   * Builds the XML check-in request and a ServiceConnect that posts it to the addonURL property
   * plus "/attendanceCheckIn". Any exception is logged and swallowed, and the result is then null.
   */
  public ServiceConnect getServiceConnectInstanceForCheckin( CheckinRequestDataModel aObjData,
      cmApp app ) {

    // Every step, including number parsing, JSON parsing and the HMAC lookup, runs inside this
    // try, so any exception leads to a null result instead of reaching the caller.
    try {

      Document dataDoc = DocumentHelper.createDocument();

      Element rootElement = null;

      // The root element is created in this default namespace, so child elements added by name are
      // serialised without a prefix under the same namespace.
      Namespace nameSpace = new Namespace( "", "http://checkin.example/ns" );

      rootElement = dataDoc.addElement( new QName( "attendanceCheckInRequest", nameSpace ) );

      // The app's application context is cast to cmApp to read the configured base URL, and the
      // endpoint path is appended to it.
      String urlString = ( ( cmApp ) app.getApplicationContext() ).defaults.getProperty( "addonURL" );

      urlString += "/attendanceCheckIn";

      //-------------------------- personId --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "personId", aObjData.getPersonId() );

      //-------------------------- studentPersonId -------------------//
      if( aObjData.getCheckInType().equals( "1" ) ) {
        // The student person id is sent only for check-in type "1" and only when it is non-null
        // and non-empty.
        String personId = aObjData.getStudentPersonId();
        if( personId != null && !personId.equals( "" ) ) {
          NetworkHelper.createdom4jElementWithContent( rootElement, "studentPersonId",
              aObjData.getStudentPersonId() );
        }
      }

      //-------------------------- password --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "password", aObjData.getPassword() );

      //-------------------------- eventRef --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "eventRef", aObjData.getEventRef() );

      //-------------------------- eventStart --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "eventStart", DateHelper.getTimeStamp( Long.parseLong(aObjData.getEventStart()) ) );

      //-------------------------- eventEnd --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "eventEnd", DateHelper.getTimeStamp( Long.parseLong(aObjData.getEventEnd()) ) );

      //-------------------------- eventDesc --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "eventDesc", aObjData.getEventDesc() );

      //-------------------------- deviceId --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "deviceId", aObjData.getDeviceId() );

      //-------------------------- deviceTime --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "deviceTime", aObjData.getDeviceTime() );

      //-------------------------- deviceLatLong --------------------------//
      String deviceLat = aObjData.getDeviceLat();
      // Latitude, longitude and precision are sent together or not at all; the model defaults all
      // three to null, so they are omitted unless every one has been set.
      String deviceLng = aObjData.getDeviceLong();
      String devicePrecision = aObjData.getDevicePrecision();

      if( deviceLat != null && deviceLng != null && devicePrecision != null ) {
        NetworkHelper.createdom4jElementWithContent( rootElement, "deviceLat", deviceLat );
        NetworkHelper.createdom4jElementWithContent( rootElement, "deviceLong", deviceLng );
        NetworkHelper.createdom4jElementWithContent( rootElement, "devicePrecision", devicePrecision );
      }

      //-------------------------- devicePlatform --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "devicePlatform", "android" );

      //-------------------------- locationRef --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "locationRef", aObjData.getLocCode() );

      //-------------------------- ipAddress --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "ipAddress", "127.0.0.0" );

      //-------------------------- isOffline --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "isOffline", aObjData.getIsOffline() );

      //-------------------------- checkInType --------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "checkInType", aObjData.getCheckInType() );

      //-------------------------- otc --------------------------//
      if( aObjData.getCheckInType().equals( "0" ) ) {
        // The one-time code is added only for check-in type "0". An empty or null code omits the
        // element.
        String tempOtc =  aObjData.getOtc();
        if( tempOtc != null && !tempOtc.equals( "" ) ) {
          NetworkHelper.createdom4jElementWithContent( rootElement, "otc", aObjData.getOtc() );
        }
      }
      
      //-------------------------- userEmail --------------------------//
      if( aObjData.getCheckInType().equals( "1" ) ) {
        // The user email is added only for check-in type "1", mirroring the studentPersonId rule
        // above.
        String tempUserEmail = aObjData.getUserEmail();
        if( tempUserEmail != null && !tempUserEmail.equals( "" ) ) {
          NetworkHelper.createdom4jElementWithContent( rootElement, "userEmail", aObjData.getUserEmail() );
        }
      }

      //------------------- timeStamp -----------------------------//
      NetworkHelper.createdom4jElementWithContent( rootElement, "timeStamp", aObjData.getTimeStamp() );
      
      //------------------- beacons info -----------------------------//

      String beaconData = aObjData.getBeaconInfo();

      // An empty or null beacon string adds no beaconsInfo element. A non-empty string must parse
      // as a JSON array, or the whole request fails.
      if( beaconData != null && !beaconData.equals( "" ) ) {
        JSONArray beaconDataArray = new JSONArray( aObjData.getBeaconInfo() );
        Element beacons = null;

        for( int i = 0; i < beaconDataArray.length(); i++ ) {

          // The container is created on the first element, so an array such as "[]" adds no empty
          // beaconsInfo element.
          if( i == 0 ) {
            beacons = rootElement.addElement( "beaconsInfo" );
          }

          JSONObject beaconInfoObj = ( JSONObject ) beaconDataArray.getJSONObject( i );
          Element beaconInfo = beacons.addElement( "beaconInfo" );

          // Each value is read with get and cast to String. A missing key or a non-string value
          // throws, which sends control to the catch and makes the method return null.
          NetworkHelper.createdom4jElementWithContent( beaconInfo, "uuid", ( String ) beaconInfoObj.get( "uuid" ) );
          NetworkHelper.createdom4jElementWithContent( beaconInfo, "major", ( String ) beaconInfoObj.get( "major" ) );
          NetworkHelper.createdom4jElementWithContent( beaconInfo, "minor", ( String ) beaconInfoObj.get( "minor" ) );
          NetworkHelper.createdom4jElementWithContent( beaconInfo, "accuracy", ( String ) beaconInfoObj.get( "accuracy" ) );

        }

      }
      
      //------------------- absence reason -----------------------------//

      if( aObjData.getAbsenceReason() != null ) {
        // Only null is treated as absent here, so an empty reason is still sent as an empty
        // element.
        NetworkHelper.createdom4jElementWithContent( rootElement, "absenceReason", aObjData.getAbsenceReason() );
      }
      
      //------------- bluetooth is turned ON or OFF ---------------------//
      
      if( AttendanceV2JSONDataGenerator.isBluetoothEnabled() ) {
        // The flag reflects the adapter state at the moment the request is built, not at the
        // moment the check-in was recorded.
        NetworkHelper.createdom4jElementWithContent( rootElement, "bluetoothEnabled", "1" );
      } else {
        NetworkHelper.createdom4jElementWithContent( rootElement, "bluetoothEnabled", "0" );
      }
      
      // The connection object is created only after the whole payload has been built without
      // error.
      serviceConnect = new ServiceConnect();
      
      AttendanceV2DataHelper dbHelper = new AttendanceV2DataHelper(app);
      // The HMAC is computed from the model's ContentValues, not from the XML payload, so those
      // values must be set on the model before this call.
      String hmacValue = dbHelper.getHMACValue( aObjData.getContentValues() );
      
      serviceConnect.atm2HMAC = hmacValue;
      serviceConnect.app = app;
      serviceConnect.dom4jpayload = dataDoc;
      serviceConnect.url = urlString;

    } catch( Exception e ) {
      // The caught exception is logged with a fixed tag, and the shared field is cleared so that
      // the caller receives null.
      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "CheckinRequest : getServiceConnectInstanceForCheckin : " );
      serviceConnect = null;
    }

    return serviceConnect;

  }

  public void setData( CheckinRequestDataModel checkinRequestDataModel ) {
  }

}
