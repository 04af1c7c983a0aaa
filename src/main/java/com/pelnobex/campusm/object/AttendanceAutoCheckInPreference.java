/*
 * Holds one profile's preference as an int matching the constants below. It is loaded from a
 * cursor by column name, and toContentValues writes it back under those same names. id stays -1
 * for instances built from a profile and a preference.
 */
package com.pelnobex.campusm.object;

import android.content.ContentValues;
import android.database.Cursor;

public class AttendanceAutoCheckInPreference {

	/* Constants used for notification preference state */
	public final static int PREFERENCE_NO = 0;
	public final static int PREFERENCE_YES = 1;
	public final static int PREFERENCE_NEVER = 2;
	/**
	 * This is the default when no preference has been loaded or set.
	 */
	public final static int PREFERENCE_NOT_SET = -1;
	public final static String ENABLE_SOUND_PREFERENCE_KEY = "NOTIFICATION_SOUND";
	public final static String ENABLE_GENERAL_NOTIFICATION_PREFERENCE_KEY = "GENERAL_NOTIFICATION_SOUND";
	private int preference = PREFERENCE_NOT_SET;
	private String profileId;
	private int id = -1;

	public AttendanceAutoCheckInPreference (Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		profileId = c.getString(c.getColumnIndex("profileId"));
		preference = c.getInt(c.getColumnIndex("_autoPreference"));
	}

	public int getId () {
		return id;
	}

	public int getPreference () {
		return preference;
	}

	public String getProfileId () {
		return profileId;
	}

	/**
	 * Returns true only when the stored value equals the argument, for example
	 * isPreference(PREFERENCE_YES).
	 */
	public boolean isPreference (int preference) {
		return this.preference == preference;
	}

	public void setId (int id) {
		this.id = id;
	}

	public void setPreference (int preference) {
		this.preference = preference;
	}

	public void setProfileId (String profileId) {
		this.profileId = profileId;
	}

	public ContentValues toContentValues () {
		ContentValues args = new ContentValues();
		// "_id" is left out while id is negative, which is the case for the two-argument
		// constructor.
		if (this.id >= 0) {
			args.put("_id", id);
		}
		args.put("profileId", profileId);
		args.put("_autoPreference", preference);

		return args;
	}

	public AttendanceAutoCheckInPreference (String profileId, int preference) {
		this.profileId = profileId;
		this.preference = preference;
	}
}
