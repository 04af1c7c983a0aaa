/*
 * Holds one beacon's ID and its latest battery reading, both as strings; BeaconBatteryManager
 * creates one per ID and overwrites the reading on later scans.
 */
package com.pelnobex.campusm.util;

public class BeaconBatteryData {

	private String beaconId;
	private String batteryValue;
	
	public BeaconBatteryData(String beaconId, String batteryValue) {
		this.beaconId = beaconId;
		this.batteryValue = batteryValue;
	}

    public String getBatteryValue(){
        return batteryValue;
    }
    
    public String getBeaconID(){
    	return beaconId;
    }
    
    public void setBatteryValue(String value) {
    	this.batteryValue = value;
    }
   
    public void setBeaconID(String value) {
    	this.beaconId = value;
    }
    
}
