/*
 * Plain holder for the values of one attendance check-in, filled through setters and read by
 * CheckinRequest when it builds the XML payload. Most string fields default to "" so that they can
 * be written as empty elements. Latitude, longitude, precision and absence reason default to null,
 * which CheckinRequest treats as "omit this element". The ContentValues field carries the data
 * that CheckinRequest hashes for the HMAC.
 */
package com.pelnobex.campusm.attendanceV2.serviceRequests;

import android.content.ContentValues;

public class CheckinRequestDataModel {

  String personId = "";
  String studentPersonId = "";
  String password = "";
  String eventRef = "";
  /**
   * Must hold a decimal long: CheckinRequest parses it with Long.parseLong and passes it to
   * DateHelper.getTimeStamp. The JSON generator calls that same helper with Date.getTime() values.
   * The empty default makes the parse throw, and the request builder then returns null.
   */
  String eventStart = "";
  /**
   * Same format rule as eventStart; an unparsable value makes request building fail.
   */
  String eventEnd = "";
  String eventDesc = "";
  String deviceId = "";
  String deviceTime = "";
  /**
   * A null default for latitude, longitude and precision keeps all three location elements out of
   * the request unless every one of them is set.
   */
  String deviceLat = null;
  String deviceLong = null;
  String devicePrecision = null;
  String devicePlatform = "";
  String locationRef = "";
  String ipAddress = "";
  String isOffline = "";
  /**
   * CheckinRequest compares this with "0" and "1" to choose between the otc element and the
   * studentPersonId and userEmail elements. A null value makes those equals calls throw.
   */
  String checkInType = "";
  /**
   * Sent only when checkInType is "0" and the value is non-empty.
   */
  String otc = "";
  /**
   * Sent only when checkInType is "1" and the value is non-empty.
   */
  String userEmail = "";

  String timeStamp = "";

  boolean attendanceExclude = false;

  String teacherName = "";
  String teacherEmail = "";

  /**
   * This is the value that CheckinRequest writes into the locationRef element of the payload.
   */
  String locCode = "";

  String desc1, desc2;

  /**
   * A null default means no absenceReason element. Any non-null value, including "", is sent.
   */
  String absenceReason = null;

  /**
   * Expected to be a JSON array string whose objects have string uuid, major, minor and accuracy
   * values, matching the output of BeaconListParser.getBeaconData.
   */
  String beaconInfo = "";

  /**
   * Input to AttendanceV2DataHelper.getHMACValue when the request is built; null until one of its
   * setters is called.
   */
  ContentValues contentValues;

  public CheckinRequestDataModel() {
  }

  public String getAbsenceReason() {
    return absenceReason;
  }

  public String getBeaconInfo() {
    return beaconInfo;
  }

  public String getCheckInType() {
    return checkInType;
  }

  public ContentValues getContentValues() {
    return contentValues;
  }

  public String getDesc1() {
    return desc1;
  }

  public String getDesc2() {
    return desc2;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceLat() {
    return deviceLat;
  }

  public String getDeviceLong() {
    return deviceLong;
  }

  public String getDevicePlatform() {
    return devicePlatform;
  }

  public String getDevicePrecision() {
    return devicePrecision;
  }

  public String getDeviceTime() {
    return deviceTime;
  }

  public String getEventDesc() {
    return eventDesc;
  }

  public String getEventEnd() {
    return eventEnd;
  }

  public String getEventRef() {
    return eventRef;
  }

  public String getEventStart() {
    return eventStart;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getIsOffline() {
    return isOffline;
  }

  public String getLocCode() {
    return locCode;
  }

  public String getLocationRef() {
    return locationRef;
  }

  public String getOtc() {
    return otc;
  }

  public String getPassword() {
    return password;
  }

  public String getPersonId() {
    return personId;
  }

  public String getStudentPersonId() {
    return studentPersonId;
  }

  public String getTeacherEmail() {
    return teacherEmail;
  }

  public String getTeacherName() {
    return teacherName;
  }

  public String getTimeStamp() {
    return timeStamp;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public boolean isAttendanceExclude() {
    return attendanceExclude;
  }

  public void setAbsenceReason( String aAbsenceReason ) {
    this.absenceReason = aAbsenceReason;
  }

  public void setAttendanceExclude( boolean aAttendanceExclude ) {
    this.attendanceExclude = aAttendanceExclude;
  }

  public void setBeaconInfo( String aBeaconInfo ) {
    this.beaconInfo = aBeaconInfo;
  }

  public void setCheckInType( String aCheckInType ) {
    this.checkInType = aCheckInType;
  }

  public void setContentValues( ContentValues aContentValue ) {
    this.contentValues = aContentValue;
  }

  /**
   * Assigns the same field as setContentValues, so the last call to either setter decides which
   * values are hashed.
   */
  public void setDataForHMAC( ContentValues aContentValue ) {
    this.contentValues = aContentValue;
  }

  public void setDesc1( String aDesc1 ) {
    this.desc1 = aDesc1;
  }

  public void setDesc2( String aDesc2 ) {
    this.desc2 = aDesc2;
  }

  public void setDeviceId( String aDeviceId ) {
    this.deviceId = aDeviceId;
  }

  public void setDeviceLat( String aDeviceLat ) {
    this.deviceLat = aDeviceLat;
  }

  public void setDeviceLong( String aDeviceLong ) {
    this.deviceLong = aDeviceLong;
  }

  public void setDevicePlatform( String aDevicePlatform ) {
    this.devicePlatform = aDevicePlatform;
  }

  public void setDevicePrecision( String aDevicePrecision ) {
    this.devicePrecision = aDevicePrecision;
  }

  public void setDeviceTime( String aDeviceTime ) {
    this.deviceTime = aDeviceTime;
  }

  public void setEventDesc( String aEventDesc ) {
    this.eventDesc = aEventDesc;
  }

  public void setEventEnd( String aEventEnd ) {
    this.eventEnd = aEventEnd;
  }

  public void setEventRef( String aEventRef ) {
    this.eventRef = aEventRef;
  }

  public void setEventStart( String aEventStart ) {
    this.eventStart = aEventStart;
  }

  public void setIpAddress( String aIpAddress ) {
    this.ipAddress = aIpAddress;
  }

  public void setIsOffline( String aIsOffline ) {
    this.isOffline = aIsOffline;
  }

  public void setLocCode( String aLocCode ) {
    this.locCode = aLocCode;
  }

  public void setLocationRef( String aLocationRef ) {
    this.locationRef = aLocationRef;
  }

  public void setOtc( String aOtc ) {
    this.otc = aOtc;
  }

  public void setPassword( String aPassword ) {
    this.password = aPassword;
  }

  public void setPersonId( String aPersonId ) {
    this.personId = aPersonId;
  }

  public void setStudentPersonId( String aStudentPersonId ) {
    this.studentPersonId = aStudentPersonId;
  }

  public void setTeacherEmail( String aTeacherEmail ) {
    this.teacherEmail = aTeacherEmail;
  }

  public void setTeacherName( String aTeacherName ) {
    this.teacherName = aTeacherName;
  }

  public void setTimeStamp( String aTimeStamp ) {
    this.timeStamp = aTimeStamp;
  }

  public void setUserEmail( String aUserEmail ) {
    this.userEmail = aUserEmail;
  }

}
