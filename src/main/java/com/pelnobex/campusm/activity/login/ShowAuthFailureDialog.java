/*
 * Shows an alert whose message is the authFailureMessage entry of the activity's authConfig map,
 * with one OK button whose null listener means it only closes the dialog.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowAuthFailureDialog implements Runnable {

	final private HomeViewSetupUniversityCredentials activity;

	ShowAuthFailureDialog(HomeViewSetupUniversityCredentials activity) {
		this.activity = activity;
	}

	public void run() {
		new AlertDialog.Builder(activity).setMessage((CharSequence) activity.authConfig.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}
}
