/*
 * Runs app startup for the selector's credentials activity and, on success, continues with that
 * activity's doPreSeed on the same thread. On failure it posts a UI-thread task that dismisses and
 * clears the credentials progress dialog, ignoring exceptions.
 */
package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.cmApp;

class StartupTask implements Runnable {

	final private ProfileSelector selector;
	final private cmApp app;

	StartupTask(ProfileSelector selector, cmApp app) {
		this.selector = selector;
		this.app = app;
	}

	public void run() {
		boolean complete = app.doStartup(selector.credentials, true, true);
		if (complete) selector.credentials.doPreSeed();
		else {
			if (selector.credentials.progressDialog != null) {
				selector.credentials.runOnUiThread(
					new Runnable() {
						public void run() {
							try {
								selector.credentials.progressDialog.dismiss();
								selector.credentials.progressDialog = null;
							}
							catch (Exception ignore) {}
						}
					}
				);
			}
		}
	}

}
