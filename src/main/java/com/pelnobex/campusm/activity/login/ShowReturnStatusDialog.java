/*
 * Shows an alert on a HomeViewSetupUniversityCredentials activity whose message is the desc entry
 * inside the returnStatus map of the given data. The data must hold a returnStatus map for the
 * lookup to succeed, and the OK button only dismisses.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowReturnStatusDialog implements Runnable {

	final private HomeViewSetupUniversityCredentials activity;
	final private HashMap data;

	ShowReturnStatusDialog(HomeViewSetupUniversityCredentials activity, HashMap data) {
		this.activity = activity;
		this.data = data;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((String) ((HashMap) data.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}
}
