/*
 * Shows an alert on a LoginFromAnonUser activity whose message is the desc entry of the
 * returnStatus map nested in the given data, with an OK button that only dismisses.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowLoginStatusDialog implements Runnable {

	final private LoginFromAnonUser activity;
	final private HashMap data;

	ShowLoginStatusDialog(LoginFromAnonUser activity, HashMap data) {
		this.activity = activity;
		this.data = data;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((String) ((HashMap) data.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}

}
