/*
 * Holds one beacon-linked location read from a database row: location references, beacon
 * identifiers, attendance, webservice and touchpoint flags with their frequencies, and a location
 * name. A null cursor leaves every field at its default. Two beacons match when their UUID, major
 * and minor values agree.
 */
package com.pelnobex.councilm.object;

import android.database.Cursor;

public class LocationBeacon {

	private String locRef;
	private String posCode;
	private String locCode;
	
	private String beaconUuid;
	private String beaconMajor;
	private String beaconMinor;
	
	private boolean attendance;
	
	private boolean webservice;
	private long webserviceFrequency;
	
	private boolean touchpoint;
	private long touchpointFrequency;
	
	private String locationName;

	/**
	 * The cursor must already be positioned on a row. It is read here but never moved or closed.
	 */
	public LocationBeacon(Cursor c) {
		if (c != null) {
			locRef = c.getString(c.getColumnIndex("locRef")); //$NON-NLS-1$
			posCode =  c.getString(c.getColumnIndex("posCode")); //$NON-NLS-1$
			locCode = c.getString(c.getColumnIndex("locCode")); //$NON-NLS-1$
			
			// The UUID is taken from the "beaconUdid" column.
			beaconUuid = c.getString(c.getColumnIndex("beaconUdid")); //$NON-NLS-1$
			beaconMajor = c.getString(c.getColumnIndex("beaconMajor")); //$NON-NLS-1$
			beaconMinor = c.getString(c.getColumnIndex("beaconMinor")); //$NON-NLS-1$
			
			// A flag counts as true only when its stored value is exactly 1, so 2 gives false.
			int attValue = c.getInt(c.getColumnIndex("beaconAttendance")); //$NON-NLS-1$
			attendance = (attValue == 1);
			
			long webValue = c.getLong(c.getColumnIndex("beaconWebservice")); //$NON-NLS-1$
			webservice = (webValue == 1);
			// A frequency such as "30" is parsed to 30. Null or empty text leaves it 0, and
			// non-numeric text throws NumberFormatException out of the constructor.
			String webFreq = c.getString(c.getColumnIndex("beaconWebserviceFrequency")); //$NON-NLS-1$
			if (webFreq != null && !webFreq.equals("")) {
				webserviceFrequency = Long.parseLong(webFreq);
			}
			
			long topValue = c.getLong(c.getColumnIndex("beaconTouchpoint")); //$NON-NLS-1$
			touchpoint = (topValue == 1);
			String topFreq = c.getString(c.getColumnIndex("beaconTouchpointFrequency")); //$NON-NLS-1$
			if (topFreq != null && !topFreq.equals("")) {
				touchpointFrequency = Long.parseLong(topFreq);
			}
			
			locationName = c.getString(c.getColumnIndex("desc")); //$NON-NLS-1$
		}
	}
	
	/**
	 * b and its three identifier strings must be non-null, because equals is called on each of
	 * them.
	 */
	public boolean equals(LocationBeacon b) {
		return (b.getBeaconUuid().equals(beaconUuid) && b.getBeaconMajor().equals(beaconMajor) && b.getBeaconMinor().equals(beaconMinor));  
	}
	
	public String getBeaconMajor() {
		return beaconMajor;
	}

	public String getBeaconMinor() {
		return beaconMinor;
	}

	public String getBeaconUuid() {
		return beaconUuid;
	}

	public String getLocCode() {
		return locCode;
	}

	public String getLocRef() {
		return locRef;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getPosCode() {
		return posCode;
	}
	
	public long getTouchpointFrequency() {
		return touchpointFrequency;
	}

	public long getWebserviceFrequency() {
		return webserviceFrequency;
	}

	public boolean isAttendance() {
		return attendance;
	}
	
	public boolean isTouchpoint() {
		return touchpoint;
	}
	
	public boolean isWebservice() {
		return webservice;
	}

	public void setAttendance(boolean attendance) {
		this.attendance = attendance;
	}

	public void setBeaconMajor(String beaconMajor) {
		this.beaconMajor = beaconMajor;
	}

	public void setBeaconMinor(String beaconMinor) {
		this.beaconMinor = beaconMinor;
	}

	public void setBeaconUuid(String beaconUuid) {
		this.beaconUuid = beaconUuid;
	}

	public void setLocCode(String locCode) {
		this.locCode = locCode;
	}

	public void setLocRef(String locRef) {
		this.locRef = locRef;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	public void setTouchpoint(boolean touchpoint) {
		this.touchpoint = touchpoint;
	}

	public void setTouchpointFrequency(long touchpointFrequency) {
		this.touchpointFrequency = touchpointFrequency;
	}

	public void setWebservice(boolean webservice) {
		this.webservice = webservice;
	}

	public void setWebserviceFrequency(long webserviceFrequency) {
		this.webserviceFrequency = webserviceFrequency;
	}
}
