/*
 * Shows an alert on the profile fragment's activity with the description taken from the response's
 * "returnStatus" map.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ReturnStatusDialogRunnable implements Runnable {

	final SettingsProfile profile;
	final HashMap response;

	ReturnStatusDialogRunnable(SettingsProfile profile, HashMap response) {
		this.profile = profile;
		this.response = response;
	}

	public void run() {
		// The response must hold a "returnStatus" map with a "desc" string; if that map is
		// missing, calling get on null throws.
		new AlertDialog.Builder(this.profile.getActivity())
				.setMessage((String) ((HashMap) response.get("returnStatus")).get("desc"))
				.setPositiveButton(DataHelper.getDatabaseString(this.profile.getString(R.string.lp_OK)), null)
				.show();
	}
}
