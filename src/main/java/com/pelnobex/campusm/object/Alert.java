/*
 * Serializable alert record that can be built three ways: from explicit values, from a
 * string-keyed map, or from a database cursor. toContentValues writes it back under the same
 * underscore-prefixed column names. dbId stays -1 until it comes from the database or a setter.
 */
package com.pelnobex.campusm.object;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnobex.campusm.util.DateHelper;

import java.io.Serializable;
import java.util.HashMap;

public class Alert implements Serializable {

	private static final long serialVersionUID = -663959232184956173L;
	
	private String action, title, message, code;
	private long date;
	private String formattedDate;
	private boolean read = false;
	private int dbId = -1;
	
	public Alert (int dbId, String title, String message, 
		String code, boolean read, long date, String formattedDate, String action){
		this.dbId = dbId;
		this.title = title;
		this.message = message;
		this.code = code;
		this.read = read;
		this.date = date;
		this.formattedDate = formattedDate;
		this.action = action;
	}
	
	/**
	 * A null map, or any missing key, leaves the field at its default: a null string, false, a
	 * date of 0, or a dbId of -1. The "note" key supplies the title.
	 */
	public Alert (HashMap<String, Object> alertHash){
		if (alertHash != null){
			if(alertHash.containsKey("note")){title = (String)alertHash.get("note");}
			if(alertHash.containsKey("message")){message = (String)alertHash.get("message");}
			if(alertHash.containsKey("code")){code = (String)alertHash.get("code");}
			if(alertHash.containsKey("action")){action = (String)alertHash.get("action");}
			// Only the exact string "Y" marks the alert as read; any other value leaves it unread.
			if(alertHash.containsKey("read") && ((String)alertHash.get("read")).equals("Y")){
				read = true;
			}
			if(alertHash.containsKey("dt")){
				formattedDate = (String)alertHash.get("dt");
				// Both the raw "dt" string and its parsed millisecond value are stored, so the two
				// stay in step.
				date = DateHelper.getCalFromString((String)alertHash.get("dt")).getTimeInMillis();
			}
		}
	}
	
	/**
	 * Reads the columns by position, so the query must select id, title, message, code, read,
	 * date, formatted date and action in that order. In the read column, 0 means unread and any
	 * other value means read.
	 */
	public Alert (Cursor c){
		dbId = c.getInt(0);
		title = c.getString(1);
		message = c.getString(2);
		code = c.getString(3);
		if(c.getInt(4)==0){read = false;}
		else{read = true;}
		date = c.getLong(5);
		formattedDate = c.getString(6);
		action = c.getString(7);
	}

	public String getAction () {
		return action;
	}

	public String getCode () {
		return code;
	}

	public long getDate () {
		return date;
	}
	
	public int getDbId(){
		return dbId;
	}

	public String getFormattedDate () {
		return formattedDate;
	}

	public String getMessage () {
		return message;
	}

	public String getTitle () {
		return title;
	}

	public boolean isRead () {
		return read;
	}

	public void setAction (String action) {
		this.action = action;
	}

	public void setCode (String code) {
		this.code = code;
	}

	public void setDate (long date) {
		this.date = date;
	}
	
	public void setDbId( int dbId ){
		this.dbId = dbId;
	}

	public void setMessage (String message) {
		this.message = message;
	}

	public void setRead (boolean read) {
		this.read = read;
	}
	
	public void setTitle (String title) {
		this.title = title;
	}
	
	public ContentValues toContentValues(){
		ContentValues args = new ContentValues();
		// A negative dbId, as with map-built alerts, leaves "_id" out of the values.
		if(this.dbId >= 0){
			args.put("_id", dbId);
		}
		args.put("_note", title);
		args.put("_message", message);
		args.put("_code", code);
		args.put("_action", action);
		args.put("_read", read);
		// Both the millis value, which the cursor constructor reads from column 5, and the
		// formatted date are written.
		args.put("_date", date);
		args.put("_origdate", formattedDate);
		return args;
	}

}
