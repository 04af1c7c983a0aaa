/*
 * Holds one report category with its row ID, description, sort order and profile ID, and keeps an
 * in-memory list of its entries. It is created empty or from a cursor row read by column position.
 * toContentValues maps it back to the named KEY_ columns, leaving the entries out.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class ReportItCategory {
	
	private ArrayList<ReportItEntry> entries = new ArrayList<ReportItEntry>();
	/**
	 * -1 means the category has no row yet, and toContentValues then leaves "_id" out. Zero and
	 * above are written.
	 */
	private int dbId = -1;
	private String description = null;
	private int sortOrder = 0;
	private String profileId; 
	
	public ReportItCategory() {
		dbId = -1;
		description = null;
		sortOrder = 0;
	}
	
	/**
	 * Columns are read by position, so the query must select _id, description, sortOrder and
	 * profileId in that order. Entries start empty and are not loaded from the cursor.
	 */
	public ReportItCategory(Cursor cursor) {
		this.dbId = cursor.getInt(0);
		this.description = cursor.getString(1);
		this.sortOrder = cursor.getInt(2);
		this.profileId = cursor.getString(3);
	}
	
	public void addEntry(ReportItEntry e) {
		entries.add(e);
	}

	public int getDbId() {
		return dbId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ArrayList<ReportItEntry> getEntries() {
		return entries;
	}
	
	public String getProfileId() {
		return profileId;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Replaces the list reference itself, so later addEntry calls change the caller's list, which
	 * getEntries also returns.
	 */
	public void setEntries(ArrayList<ReportItEntry> entries) {
		this.entries = entries;
	}
	
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		if (this.dbId >= 0)
			cv.put(KEY_ROWID, this.dbId);
		cv.put(KEY_DESCRIPTION, this.description);
		cv.put(KEY_SORT_ORDER, this.sortOrder);
		cv.put(KEY_PROFILE_ID, this.profileId);
		return cv;
	}
	
	public static final String KEY_ROWID = "_id"; //$NON-NLS-1$
	public static final String KEY_DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String KEY_SORT_ORDER = "sortOrder"; //$NON-NLS-1$
	public static final String KEY_PROFILE_ID = "profileId"; //$NON-NLS-1$

}
