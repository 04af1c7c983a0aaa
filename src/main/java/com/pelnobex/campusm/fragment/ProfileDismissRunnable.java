/*
 * Closes the profile fragment's progress dialog if one exists and sets the field to null; any
 * exception while closing is silently ignored.
 */
package com.pelnobex.campusm.fragment;

class ProfileDismissRunnable implements Runnable {

	final SettingsProfile profile;

	ProfileDismissRunnable(SettingsProfile profile) {
		this.profile = profile;
	}

	public void run() {
		if (this.profile.progressDialog != null)
			try {
				this.profile.progressDialog.dismiss();
				this.profile.progressDialog = null;
			} catch (Exception exc) {
			}
	}
}
