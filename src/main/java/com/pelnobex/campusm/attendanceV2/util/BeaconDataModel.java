/*
 * Holds one detected beacon's uuid, major and minor numbers and proximity as strings;
 * BeaconListParser writes proximity under the key "accuracy" when it turns a list of these into
 * JSON.
 */
package com.pelnobex.campusm.attendanceV2.util;

public class BeaconDataModel {

  String uuid;
  String majorNo;
  String minorNo;
  String proximity;
  
  public BeaconDataModel() {
  }
  public String getMajorNo() {
    return majorNo;
  }
  public String getMinorNo() {
    return minorNo;
  }
  public String getProximity() {
    return proximity;
  }
  public String getUuid() {
    return uuid;
  }
  public void setMajorNo( String aMajorNo ) {
    this.majorNo = aMajorNo;
  }
  public void setMinorNo( String aMinorNo ) {
    this.minorNo = aMinorNo;
  }
  public void setProximity( String aProximity ) {
    this.proximity = aProximity;
  }
  public void setUuid( String aUuid ) {
    this.uuid = aUuid;
  }

}
