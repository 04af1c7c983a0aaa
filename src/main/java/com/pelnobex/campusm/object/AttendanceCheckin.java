/*
 * Serializable check-in record with plain getters and setters. It can be filled field by field
 * through the no-argument constructor, or read from a database cursor. The cursor constructor
 * takes the id from column 0 and every other field by its column name.
 */
package com.pelnobex.campusm.object;

import android.database.Cursor;

import java.io.Serializable;

public class AttendanceCheckin implements Serializable {
	
	private String checkInId;
	private String customerLocationReference;
	private long dateRecorded;
	private long deviceTime;
	private String eventDescription;
	private long eventEndDate;
	private String eventReference;
	private long eventStartDate;
	private long id;
	/**
	 * Stored as an int, matching the getInt read in the cursor constructor.
	 */
	private int isCheckOut;
	private String orgCode;
	private String personId;
	private String positionDescription;
	private String positionId;
	/**
	 * Exposed through getRefID and setRefID, and read from the "_refID" column.
	 */
	private long refId;
	private String typeOfCheckIn;
	private String typeOfCheckInDescription;

	/**
	 * Numeric fields start at 0 and strings at null until the setters fill them.
	 */
	public AttendanceCheckin (){
	}
	
	public String getCheckInId(){
		return this.checkInId;
	}
	
	public String getCustomerLocationReference(){
		return this.customerLocationReference;
	}
	
	public long getDateRecorded(){
		return this.dateRecorded;
	}
	
	public long getDeviceTime() {
		return this.deviceTime;
	}
	
	public String getEventDescription(){
		return this.eventDescription;
	}
	
	public long getEventEndDate() {
		return this.eventEndDate;
	}
	
	public String getEventReference() {
		return this.eventReference;
	}
	
	public long getEventStartDate() {
		return this.eventStartDate;
	}
	
	public long getId(){
		return this.id;
	}

	public int getIsCheckOut(){
		return this.isCheckOut;
	}

	public String getOrgCode() {
		return this.orgCode;
	}

	public String getPersonId() {
		return this.personId;
	}
	
	public String getPositionDescription() {
		return this.positionDescription;
	}
	
	public String getPositionId() {
		return this.positionId;
	}
	
	public long getRefID(){
		return this.refId;
	}

	public String getTypeOfCheckIn(){
		return this.typeOfCheckIn;
	}
	
	public String getTypeOfCheckInDescription(){
		return this.typeOfCheckInDescription;
	}
	
	public void setCheckInId(String checkInId){
		this.checkInId = checkInId;
	}

	public void setCustomerLocationReference(String customerLocationReference){
		this.customerLocationReference = customerLocationReference;
	}


	public void setDateRecorded(long dateRecorded){
		this.dateRecorded = dateRecorded;
	}
	
	public void setDeviceTime(long deviceTime) {
		this.deviceTime = deviceTime;
	}
	
	public void setEventDescription(String eventDescription){
		this.eventDescription = eventDescription;
	}
	
	public void setEventEndDate(long eventEndDate) {
		this.eventEndDate = eventEndDate;
	}
	
	public void setEventReference(String eventReference) {
		this.eventReference = eventReference;
	}
	
	public void setEventStartDate(long eventStartDate) {
		this.eventStartDate = eventStartDate;
	}
	
	public void setId(long id){
		this.id = id;
	}

	public void setIsCheckOut(int isCheckOut){
		this.isCheckOut = isCheckOut;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}
	
	public void setPositionDescription(String positionDescription) {
		this.positionDescription = positionDescription;
	}
	
	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}
	
	public void setRefID(long refId){
		this.refId = refId;
	}

	public void setTypeOfCheckIn(String typeOfCheckIn){
		this.typeOfCheckIn = typeOfCheckIn;
	}

	public void setTypeOfCheckInDescription(String typeOfCheckInDescription){
		this.typeOfCheckInDescription = typeOfCheckInDescription;
	}
	
	/**
	 * getColumnIndex returns -1 for an absent column, so the cursor must carry every column named
	 * here.
	 */
	public AttendanceCheckin (Cursor c){
		// The id is read by position, so the query must select the id column first.
		this.id = c.getLong(0);
		// "_refID" is the only name here with an underscore prefix; the other column names match
		// the field names.
		this.refId = c.getLong(c.getColumnIndex("_refID"));
		this.checkInId = c.getString(c.getColumnIndex("checkInId"));
		this.customerLocationReference = c.getString(c.getColumnIndex("customerLocationReference"));
		// All four time fields are read with getLong, as they are stored as longs.
		this.dateRecorded = c.getLong(c.getColumnIndex("dateRecorded"));
		this.deviceTime = c.getLong(c.getColumnIndex("deviceTime"));
		this.eventDescription = c.getString(c.getColumnIndex("eventDescription"));
		this.eventEndDate = c.getLong(c.getColumnIndex("eventEndDate"));
		this.eventReference = c.getString(c.getColumnIndex("eventReference"));
		this.eventStartDate = c.getLong(c.getColumnIndex("eventStartDate"));
		this.isCheckOut = c.getInt(c.getColumnIndex("isCheckOut"));
		this.orgCode = c.getString(c.getColumnIndex("orgCode"));
		this.personId = c.getString(c.getColumnIndex("personId"));
		this.positionDescription = c.getString(c.getColumnIndex("positionDescription"));
		this.positionId = c.getString(c.getColumnIndex("positionId"));
		this.typeOfCheckIn = c.getString(c.getColumnIndex("typeOfCheckIn"));
		this.typeOfCheckInDescription = c.getString(c.getColumnIndex("typeOfCheckInDescription"));
	}
	
}
