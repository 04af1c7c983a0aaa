/*
 * Turns a list of BeaconDataModel objects into the JSON array string that CheckinRequest reads as
 * beacon info, using the same uuid, major, minor and accuracy keys. It also reads the beacon UUIDs
 * listed in the stored config under validationConfig.crowdsource.uuid. setBeaconsList must be
 * called before getBeaconData, because the list starts as null. Both methods log failures and
 * return null instead of throwing.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.content.Context;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconListParser {
  
  cmApp app;
  ArrayList<BeaconDataModel> beaconsList;
  
  AttendanceV2DataHelper dataHelper;

  /**
   * The context is replaced by its application context cast to cmApp, whose profile id is later
   * used to look up the config.
   */
  public BeaconListParser( Context aContext ) {
    app = ( cmApp ) aContext.getApplicationContext();
    dataHelper = new AttendanceV2DataHelper( app );
  }
  
  /**
   * Builds the JSON form of the beacon list
   * @return beacon data as String
   */
  public String getBeaconData() {
    
    JSONArray jsonArray = new JSONArray();
    
    String beaconData = null;
    
    try {
    
    // A list that was never set makes the iterator call throw, and null is returned. An empty list
    // gives "[]", which adds nothing under beaconsInfo in the request.
    for( Iterator<BeaconDataModel> iterator = beaconsList.iterator(); iterator.hasNext(); ) {
      BeaconDataModel beaconData2 = ( BeaconDataModel ) iterator.next();
      
      JSONObject obj = new JSONObject();
              
      // A null getter value leaves that key out of the object, because org.json's put with null
      // removes the key.
      obj.put( "uuid", beaconData2.getUuid() );
      obj.put( "major", beaconData2.getMajorNo() );
      obj.put( "minor", beaconData2.getMinorNo() );
      obj.put( "accuracy", beaconData2.getProximity() );
      
      jsonArray.put( obj );
    }
    
    beaconData = jsonArray.toString();
    
    } catch( Exception e ) {
      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "BeaconListParser : returnBeaconAsJson : " );
    }
    
    return beaconData;
  }
  
  /**
   * Gets the beacon UUIDs from the config stored in the database
   * @return list of UUIDs, or null if there are none
   */
  
  public ArrayList<String> getUuidFromDatabase() {
    
    // Stays null when the uuid array is empty or any lookup fails, so callers get null rather than
    // an empty list.
    ArrayList<String> uuidList = null;
    
    try {
    
    String configData = dataHelper.getConfigDataForATM2( app.profileId );
    
    JSONObject jsonObject = new JSONObject(configData);
    
    // getJSONObject and getJSONArray throw when a key is missing, so the whole path
    // validationConfig, crowdsource, uuid must exist in the config.
    JSONObject validationObj = jsonObject.getJSONObject( "validationConfig" );
    JSONObject crowdSourceObj = validationObj.getJSONObject( "crowdsource" );
    
    JSONArray uuid = crowdSourceObj.getJSONArray( "uuid" );
    
    for( int i = 0; i < uuid.length(); i++ ) {
      
      // The list is created on the first UUID, so for ["a","b"] the result is a two-element list,
      // and for [] it remains null.
      if (uuidList == null) {
        uuidList = new ArrayList<>();
        uuidList.add( uuid.getString( i ) );
      } else {
        uuidList.add( uuid.getString( i ) );
      }
    }
    
    } catch( Exception e ) {
      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "BeaconListParser : getUuidFromDatabase : " );
    }
    
    
    return uuidList;
    
  }

  /**
   * Must be called before getBeaconData; the list is stored as given and read there without
   * copying.
   */
  public void setBeaconsList( ArrayList<BeaconDataModel> aBeaconsList ) {
    this.beaconsList = aBeaconsList;
  }

}
