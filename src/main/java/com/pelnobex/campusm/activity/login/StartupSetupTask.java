/*
 * Runs doSetup off the UI thread with the OAuth user's name, email and password, passing
 * promptResetFeeds as true. onPostExecute then opens the configuring dialog on success, or
 * restores the previous profile on failure.
 */
package com.pelnobex.campusm.activity.login;

import android.os.AsyncTask;

class StartupSetupTask extends AsyncTask<Void, Void, Void> {

    final ProfileLoginRunnable profileLoginRunnable;
    final String profileId, personId, password;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work has finished.
     */
    boolean setupSucceeded = false;

    /**
     * profileId, personId and password are the values from before the switch, and are used only to
     * restore them on failure.
     */
    StartupSetupTask(ProfileLoginRunnable profileLoginRunnable, final String profileId, final String personId, final String password) {
        this.profileLoginRunnable = profileLoginRunnable;
        this.profileId = profileId;
        this.personId = personId;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... params) {

        setupSucceeded = profileLoginRunnable.oauthTask.app.doSetup(profileLoginRunnable.oauthTask.groups, (String) profileLoginRunnable.userData.get("firstName"), (String) profileLoginRunnable.userData.get("surname"), (String) profileLoginRunnable.userData.get("emailAddress"), (String) profileLoginRunnable.userData.get("password"), true, false);

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (setupSucceeded) {
            HomeViewProfileGroups.showConfiguringDialog(profileLoginRunnable.oauthTask.groups, profileLoginRunnable.oauthTask.app);
        } else {
            HomeViewProfileGroups.switchToOfflineProfile(profileLoginRunnable.oauthTask.groups, profileLoginRunnable.oauthTask.app, profileId, personId, password);
        }
    }

}
