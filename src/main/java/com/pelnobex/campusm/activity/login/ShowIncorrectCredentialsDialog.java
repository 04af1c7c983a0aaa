/*
 * Shows an alert on the credentials activity with the lp_incorrect_user_or_password resource as
 * title and lp_please_try_again as message, each passed through DataHelper.getDatabaseString, plus
 * an OK button that only dismisses.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowIncorrectCredentialsDialog implements Runnable {

	final private HomeViewSetupUniversityCredentials activity;

	ShowIncorrectCredentialsDialog(HomeViewSetupUniversityCredentials activity) {
		this.activity = activity;
	}

	public void run() {
		new AlertDialog.Builder(activity).setTitle(DataHelper.getDatabaseString(activity.getString(R.string.lp_incorrect_user_or_password))).setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_please_try_again)))
				.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
	}
}
