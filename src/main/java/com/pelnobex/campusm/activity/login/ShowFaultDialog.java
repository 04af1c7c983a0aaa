/*
 * Shows an alert on a HomeViewSetupUniversityCredentials activity whose message is the faultstring
 * entry of the given response map. The OK button has no listener, so tapping it only dismisses the
 * dialog.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowFaultDialog implements Runnable {

	final private HomeViewSetupUniversityCredentials activity;
	final private HashMap data;

	ShowFaultDialog(HomeViewSetupUniversityCredentials activity, HashMap data) {
		this.activity = activity;
		this.data = data;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((String) data.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}
}
