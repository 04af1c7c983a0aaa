/*
 * Shows an alert on a RegisterAnonUser activity whose message is the desc value nested in the
 * returnStatus map of the given data, with a single OK button that only dismisses.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowRegisterStatusDialog implements Runnable {

	final private RegisterAnonUser activity;
	final private HashMap data;

	ShowRegisterStatusDialog(RegisterAnonUser activity, HashMap data) {
		this.activity = activity;
		this.data = data;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((String) ((HashMap) data.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}
}
