/*
 * Shows an alert on a LoginFromAnonUser activity whose message is the faultstring entry of the
 * given response map, with an OK button whose null listener means it only closes the dialog.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowLoginFaultDialog implements Runnable {

	final private LoginFromAnonUser activity;
	final private HashMap data;

	ShowLoginFaultDialog(LoginFromAnonUser activity, HashMap data) {
		this.activity = activity;
		this.data = data;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((String) data.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}

}
