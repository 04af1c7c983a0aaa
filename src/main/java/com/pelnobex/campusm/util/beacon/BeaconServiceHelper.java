package com.pelnobex.campusm.util.beacon;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconBatteryData;
import com.pelnobex.campusm.util.BeaconBatteryManager;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * {@link BeaconServiceHelper} is a helper class to help adjudicate payload beacon manager requests.
 */
public class BeaconServiceHelper {

	/**
	 * The Constant SUCCESS_CHECK_IN.
	 */
	public static final int SUCCESS_CHECK_IN = 1;
	
	/**
	 * The Constant RECOVERABLE_ERROR.
	 */
	public static final int RECOVERABLE_ERROR = 2;
	
	/**
	 * The Constant CHECKIN_ERROR.
	 */
	public static final int CHECKIN_ERROR = 3;
	
	/**
	 * The Constant SCAN_LENGTH.
	 */
	public static final int SCAN_LENGTH = 3000;
		
	/**
	 * Get the distance between two location co-ordinates.
	 *
	 * @param geoType1 the geo type 1
	 * @param geoType2 the geo type 2
	 *
	 * @return the distance between locations in metres
	 */
	public static double getDistanceBetweenLocations(LatLng geoType1,LatLng geoType2){
		    // Haversine formula. Both differences are taken in degrees first and converted to
		    // radians below.
		    double lat1 = (geoType1.latitude - geoType2.latitude );
		    double lng1 = (geoType1.longitude - geoType2.longitude );

		    double latDistance = Math.toRadians(lat1);
		    double lonDistance = Math.toRadians(lng1);
		    double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
		            + Math.cos(Math.toRadians(geoType1.latitude)) * Math.cos(Math.toRadians(geoType2.latitude))
		            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		    // c is the central angle between the two points in radians, from 0 to pi.
		    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		    // 6371 is the mean Earth radius in kilometres, and the factor of 1000 gives metres.
		    // Two points 0.001 degrees of latitude apart on the same meridian come out at about
		    // 111 m.
		    double distance = (6371 * c) * 1000;
		    return distance;
	}

	/**
	 * Send check in out service payload.
	 *
	 * @param context the context
	 * @param queueItem the queue item
	 * @return SUCCESS_CHECK_IN, CHECKIN_ERROR or RECOVERABLE_ERROR
	 */
	public static byte sendCheckInOutServicePayload(Context context,AttendanceQueueItem queueItem){
		cmApp appContext = (cmApp) context.getApplicationContext();
		//Add the current battery level to the payload.
		if(queueItem.getCheckType() == 1 
		|| queueItem.getCheckType() == 2  
		|| queueItem.getCheckType() == 3
		|| queueItem.getCheckType() == 8){
			// Only check types 1, 2, 3 and 8 get a battery reading; every other type goes straight
			// to the network check.
			BeaconBatteryManager beaconBatteryManager = new BeaconBatteryManager(context);
			beaconBatteryManager.startScan();
			try {
				// The sleep blocks the calling thread for SCAN_LENGTH (3000 ms) so the scan
				// started above has time to gather readings before they are read.
				Thread.sleep(SCAN_LENGTH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//Get location info
			HashMap<String,Object> location = appContext.dh.getLocationFromLocRef(queueItem.getProfileId(),queueItem.getLocationRef());
			String beaconUdid = (String) location.get("beaconUdid");
			String beaconMajor = (String) location.get("beaconMajor");
			String beaconMinor = (String) location.get("beaconMinor");
			
			//Check for a corresponding beacon UDID
			ArrayList<String> beaconIDS = appContext.dh.getBeaconID(queueItem.getProfileId(), beaconUdid, beaconMajor, beaconMinor);
			// Starts at 110 so any lower parsed reading replaces it. If no beacon yields a number,
			// 110 and an empty beacon ID are sent.
			int batteryLevel = 110;
			String beaconID = "";
			//Loop through beacon ID results and store the battery value
			for (String beacon : beaconIDS) {
				
				BeaconBatteryData beaconBatteryData = beaconBatteryManager.getBatteryData(beacon);
				if(beaconBatteryData != null){
					try {
						int tempBatteryLevel = Integer.parseInt(beaconBatteryData.getBatteryValue());
						//Set the lower battery level to reflect on.
						if(batteryLevel > tempBatteryLevel){
							// The lowest reading wins. On a tie the first beacon found is kept.
							batteryLevel = tempBatteryLevel;
							beaconID = beacon;
						}
							
					} catch (NumberFormatException e) {
						// A non-numeric battery value is skipped, and the loop moves on to the
						// next beacon.
						e.printStackTrace();
					}
				}
				
			}
			
			queueItem.setBatteryLevel(batteryLevel);
			queueItem.setBeaconID(beaconID);
			
		}
		
		// The battery fields are already set on the item before this check, even when it returns
		// early.
		if(!NetworkHelper.isNetworkConnected( context )){
			return RECOVERABLE_ERROR;
		}

		ServiceConnect connector = new ServiceConnect();
		connector.hmac = queueItem.getHMac();
		HashMap<String,Object> data = connector.callService(context, queueItem.getServiceEndPoint(context), queueItem.compileRequest(appContext));

		if(data != null){
			// Only a desc of exactly "Success" or "Error" gives a final result. A null response, a
			// missing status or any other desc falls through to RECOVERABLE_ERROR.
			HashMap<String,Object> returnStatus = (HashMap<String,Object>) data.get("returnStatus");
			if(returnStatus != null){
				if(returnStatus.get("desc") != null){
					if(returnStatus.get("desc").equals("Success")){
						return (SUCCESS_CHECK_IN);
					}else if(returnStatus.get("desc").equals("Error")){
						return (CHECKIN_ERROR);
					}
				}
			}
		}
		return RECOVERABLE_ERROR;
	}


}
