/*
 * Runnable that runs profile setup for the given activity using the first name, surname, email and
 * password currently held on the app object, passing false as the last argument.
 */
package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.cmApp;

class AnonSetupRunnable implements Runnable {

    final HomeViewProfileAvailableProfile profile;
    final cmApp app;

    AnonSetupRunnable(HomeViewProfileAvailableProfile activity, cmApp app)
    {
        this.profile = activity;
        this.app = app;
    }

    @Override
    public void run() {
        HomeViewProfileAvailableProfile.setupAndStartProfile(profile,this.app.firstName, this.app.surname, this.app.email,
                this.app.password, false);
    }
}
