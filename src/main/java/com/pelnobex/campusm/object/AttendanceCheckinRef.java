/*
 * Holds a profile's check-in list together with an id and a last-update time. Both constructors
 * start the list empty. The cursor constructor reads the id from column 0 and the other two fields
 * by name, but loads no check-ins.
 */
package com.pelnobex.campusm.object;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class AttendanceCheckinRef implements Serializable {

	private long id;
	private long lastUpdate;
	private String profileID;

	private ArrayList<AttendanceCheckin> checkins;
	
	public AttendanceCheckinRef (){
		this.setCheckins(new ArrayList<AttendanceCheckin>());
	}

	public ArrayList<AttendanceCheckin> getCheckins() {
		return checkins;
	}

	public long getId(){
		return this.id;
	}

	public long getLastUpdate(){
		return this.lastUpdate;
	}

	public String getProfileID(){
		return this.profileID;
	}

	public void setCheckins(ArrayList<AttendanceCheckin> checkins) {
		this.checkins = checkins;
	}

	public void setId(long id){
		this.id = id;
	}

	public void setLastUpdate(long lastUpdate){
		this.lastUpdate = lastUpdate;
	}

	public void setProfileID(String profileID){
		this.profileID = profileID;
	}

	public AttendanceCheckinRef (Cursor c){
		this.id = c.getLong(0);
		this.profileID = c.getString(c.getColumnIndex("_profileID"));
		this.setLastUpdate(c.getLong(c.getColumnIndex("_lastUpdate")));
		
		// The list is always empty after a cursor load; check-ins must be added separately.
		this.setCheckins(new ArrayList<AttendanceCheckin>());
	}
}
