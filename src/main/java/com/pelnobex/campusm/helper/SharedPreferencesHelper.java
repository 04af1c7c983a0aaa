package com.pelnobex.campusm.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's "cmPrefs" preferences file.
 */
public class SharedPreferencesHelper {

	private static final String PREFS_NAME = "cmPrefs";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A flag that was never saved reads as true, so every "_shouldCheck..." permission flag starts
	 * on and is turned off once the user has been asked.
	 */
	public static boolean getBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, true);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public static void setString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}
}
