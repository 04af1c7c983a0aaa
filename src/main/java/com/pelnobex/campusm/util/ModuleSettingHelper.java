/*
 * Reads and writes per-profile module settings through the DataHelper of cmApp. A module row,
 * found by profile and module key, owns setting rows keyed by setting key. saveModuleSetting keeps
 * one setting row per key by deleting before inserting, and getModuleSetting reads that row back.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

/**
 * The per-profile module settings (the ModuleSetting rows and their Setting children) that the
 * startup reply carries, kept through the app's DataHelper.
 */
public class ModuleSettingHelper {

	/**
	 * Returns null when the setting was never stored.
	 */
	public static String getModuleSetting(cmApp app, String profileId, String moduleKey, String settingKey) {
		return app.dh.getModuleSetting(profileId, moduleKey, settingKey);
	}

	/**
	 * Removes every module setting of the profile.
	 */
	public static void deleteModuleSetting(cmApp app, String profileId) {
		app.dh.deleteProfileModuleSetting(profileId);
	}

	/**
	 * Replaces the value of one setting, creating the module row on first use. A null value only
	 * removes the old one.
	 */
	public static void saveModuleSetting(cmApp app, String profileId, String moduleKey, String settingKey, String value) {
		// getModuleID answers -1 when the profile has no row for this module yet; the id that
		// insertModuleSetting returns then becomes the parent of the new setting.
		long moduleId = app.dh.getModuleID(profileId, moduleKey);
		if (moduleId == -1) {
			moduleId = app.dh.insertModuleSetting(profileId, moduleKey);
		}
		// Setting rows have no unique key, so the old row goes first and the read sees the new one.
		app.dh.deleteModuleSetting(profileId, moduleKey, settingKey);
		if (value != null) {
			// insertSetting binds (profileId, _fkid, _key, _value) in that order.
			app.dh.insertSetting(profileId, moduleId, settingKey, value);
		}
	}
}
