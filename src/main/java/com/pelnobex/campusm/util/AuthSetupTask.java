/*
 * Runs account setup for a profile picked through OAuth off the UI thread, then on the UI thread
 * either goes on to the startup progress screen or rolls the app back. The profile, person and
 * password it holds are the values from before the switch, and they are used only for that
 * rollback.
 */
package com.pelnobex.campusm.util;

import android.os.AsyncTask;

class AuthSetupTask extends AsyncTask {
    final OAuthResultRunnable resultRunnable;
    final String profileId;
    final String personId;
    final String password;
    boolean setupSucceeded;

    AuthSetupTask(final OAuthResultRunnable orr, final String profileIdd, String personIdd, String passwordd) {
        super();
        this.setupSucceeded = false;
        this.resultRunnable = orr;
        this.profileId = profileIdd;
        this.personId = personIdd;
        this.password = passwordd;
    }

    @Override
    protected Object doInBackground(final Object[] array) {
        // Setup takes the name, email and password from the OAuth login data, not from the saved
        // fields. The outcome is kept in a field because doInBackground returns null.
        this.setupSucceeded = this.resultRunnable.loginRunnable.app.doSetup(this.resultRunnable.loginRunnable.helper.activity, (String) this.resultRunnable.loginData.get("firstName"), (String) this.resultRunnable.loginData.get("surname"), (String) this.resultRunnable.loginData.get("emailAddress"), (String) this.resultRunnable.loginData.get("password"), true, false);
        return null;
    }

    @Override
    protected void onPostExecute(final Object ignore) {
        if (this.setupSucceeded) {
            SwitchProfileHelper.showSetupProgress(this.resultRunnable.loginRunnable.helper, this.resultRunnable.loginRunnable.app);
        } else {
            SwitchProfileHelper.switchOffline(this.resultRunnable.loginRunnable.helper, this.resultRunnable.loginRunnable.app, this.profileId, this.personId, this.password);
        }
    }
}
