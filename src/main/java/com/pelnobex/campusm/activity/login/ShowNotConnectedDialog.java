/*
 * Shows an alert on a RegisterAnonUser activity with the lp_not_connected resource as title and
 * lp_must_be_connected_to_internet_to_switch_profile_not_used_before as message, both passed
 * through DataHelper.getDatabaseString, and an OK button that only dismisses.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowNotConnectedDialog implements Runnable {

	final private RegisterAnonUser activity;

	ShowNotConnectedDialog(RegisterAnonUser activity) {
		this.activity = activity;
	}

	public void run() {
		new AlertDialog.Builder(activity).setTitle(DataHelper.getDatabaseString(activity.getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)))
				.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}

}
