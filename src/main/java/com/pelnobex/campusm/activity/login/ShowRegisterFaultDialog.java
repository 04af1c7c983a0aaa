/*
 * Shows an alert on a RegisterAnonUser activity whose message is the faultstring entry of the
 * given response map. The OK button has a null listener, so it just closes the dialog.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowRegisterFaultDialog implements Runnable {

	final private RegisterAnonUser activity;
	final private HashMap data;

	ShowRegisterFaultDialog(RegisterAnonUser activity, HashMap data) {
		this.activity = activity;
		this.data = data;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((String) data.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}
}
