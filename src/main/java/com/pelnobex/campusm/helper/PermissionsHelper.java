package com.pelnobex.campusm.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * Checks runtime permissions and asks for them through the hosting activity, at most while the
 * "ask again" flag stored under prefsKey is still on.
 */
public class PermissionsHelper {

	public static boolean checkPermissionsNoPrompt(Activity activity, String permission) {
		return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkPermissions(Activity activity, String permission, String prefsKey, String rationale, OnPermissionRequestListener listener) {
		return checkMultiplePermissions(activity, new String[] { permission }, prefsKey, rationale, listener);
	}

	/**
	 * Returns true only when every permission is already granted. Otherwise the request is made
	 * while the flag under prefsKey is on (the listener gets the result and turns the flag off);
	 * once it is off nothing is asked and the caller offers the app settings instead.
	 */
	public static boolean checkMultiplePermissions(Activity activity, String[] permissions, String prefsKey, String rationale, OnPermissionRequestListener listener) {
		boolean granted = true;
		for (String permission : permissions) {
			if (!checkPermissionsNoPrompt(activity, permission)) {
				granted = false;
			}
		}
		if (granted) {
			return true;
		}
		if (SharedPreferencesHelper.getBoolean(activity, prefsKey)) {
			// Both hosts keep the listener and hand it the result of the system prompt.
			if (activity instanceof FragmentHolder) {
				((FragmentHolder) activity).requestPermissions(permissions, rationale, listener);
			} else if (activity instanceof GetLocalInformation) {
				((GetLocalInformation) activity).requestPermissions(permissions, rationale, listener);
			}
		}
		return false;
	}
}
