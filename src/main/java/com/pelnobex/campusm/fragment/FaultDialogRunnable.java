/*
 * Shows an alert on the profile fragment's activity whose text is the "faultstring" entry of a
 * result map.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class FaultDialogRunnable implements Runnable {

	final SettingsProfile profile;
	final HashMap result;

	FaultDialogRunnable(SettingsProfile profile, HashMap result) {
		this.profile = profile;
		this.result = result;
	}

	/**
	 * The OK label is looked up through DataHelper from the lp_OK resource, and the button has no
	 * listener, so pressing it simply closes the alert.
	 */
	public void run() {
		new AlertDialog.Builder(this.profile.getActivity())
				.setMessage((String) result.get("faultstring"))
				.setPositiveButton(DataHelper.getDatabaseString(this.profile.getString(R.string.lp_OK)), null)
				.show();
	}
}
