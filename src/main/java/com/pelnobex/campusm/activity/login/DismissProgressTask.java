/*
 * Dismisses the RegisterAnonUser's registration dialog and clears its reference, ignoring any
 * exception the dismissal throws.
 */
package com.pelnobex.campusm.activity.login;

class DismissProgressTask implements Runnable {

	final private RegisterAnonUser r;

	DismissProgressTask(RegisterAnonUser r) {
		this.r = r;
	}

	public void run() {
		if (r.registerDialog != null) {
			try {
				r.registerDialog.dismiss();
				r.registerDialog = null;
			}
			catch (Exception ignore) {}
		}
	}

}
