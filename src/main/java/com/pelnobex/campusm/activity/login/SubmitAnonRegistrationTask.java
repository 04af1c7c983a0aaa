/*
 * Calls RegisterAnonUser.setupAndStart with the switching-profile flag and with the first name,
 * surname, email and password held on the app at run time, not when the task was built.
 */
package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.cmApp;

class SubmitAnonRegistrationTask implements Runnable {

	final private RegisterAnonUser r;
	final private cmApp app;
	final private boolean switchingProfile;

	SubmitAnonRegistrationTask(RegisterAnonUser r, cmApp app, boolean switchingProfile) {
		this.r = r;
		this.app = app;
		this.switchingProfile = switchingProfile;
	}

	public void run() {
		RegisterAnonUser.setupAndStart(r, app.firstName, app.surname, app.email, app.password, switchingProfile);
	}

}
