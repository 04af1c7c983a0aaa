/*
 * Shows an "Error" alert on the news manager's activity telling the user they must be online to
 * add or remove a news feed.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class OnlineRequiredDialogRunnable implements Runnable {

	final NewsManager manager;

	OnlineRequiredDialogRunnable(NewsManager manager) {
		this.manager = manager;
	}

	public void run() {
		// The message and the OK label both come from string resources passed through
		// DataHelper.getDatabaseString; the button has no listener, so it only closes the alert.
		new AlertDialog.Builder(this.manager.getActivity()).setTitle("Error")
				.setMessage(
						DataHelper.getDatabaseString(this.manager
								.getString(R.string.lp_mustBeOnline_toAddRemoveNewsFeed)))
				.setPositiveButton(DataHelper.getDatabaseString(this.manager.getString(R.string.lp_OK)), null)
				.show();
	}
}
