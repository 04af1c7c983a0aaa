/*
 * Shows an alert on the notification settings fragment's activity with the lp_Error message and a
 * positive button labelled with the given text.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowErrorDialogRunnable implements Runnable {

	final SettingsNotifications notifications;
	final String buttonText;

	ShowErrorDialogRunnable(SettingsNotifications notifications, String buttonText) {
		this.notifications = notifications;
		this.buttonText = buttonText;
	}

	public void run() {
		// The button label is used exactly as passed, unlike the message, which goes through
		// DataHelper; the button has no listener, so it only closes the alert.
		new AlertDialog.Builder(notifications.getActivity())
				.setMessage(DataHelper.getDatabaseString(notifications.getString(R.string.lp_Error)))
				.setPositiveButton(this.buttonText, null).show();
	}
}
