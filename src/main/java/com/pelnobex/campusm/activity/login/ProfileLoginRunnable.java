/*
 * Runs on the UI thread with the user data from OAuthLoginTask. With null data it only closes the
 * dialog; otherwise it counts the OAuth group's profiles. With none it shows the group's failure
 * message, with one it switches to that profile and runs setup through StartupSetupTask, and with
 * several it opens AvailableProfile with the user's details.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.content.Intent;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

class ProfileLoginRunnable implements Runnable {

    final OAuthLoginTask oauthTask;
    final HashMap userData, profileGroup, authAccess;

    ProfileLoginRunnable(OAuthLoginTask oauthTask, final HashMap userData, final HashMap profileGroup, final HashMap authAccess) {
        this.oauthTask = oauthTask;
        this.userData = userData;
        this.profileGroup = profileGroup;
        this.authAccess = authAccess;
    }

    @Override
    public void run() {
        if (userData == null) {
            //dismiss the dialog
            if (oauthTask.groups.progressDialog != null) {
                try {
                    oauthTask.groups.progressDialog.dismiss();
                    oauthTask.groups.progressDialog = null;
                } catch (Exception ee) {
                }
            }
            return;
        }

        Object profiles = profileGroup.get("profiles");
        ArrayList<HashMap> pfs;
        // A map of wrapped profiles is turned into the list of its values; a list is cloned, so
        // the group's own list is not the one used here.
        if (profiles instanceof HashMap) {
            // The map form wraps the profile maps (e.g. {"profile": {...}} or {"HashMap": {...}}),
            // so its values are the profiles, as in SetupUniversityCredentials.
            pfs = new ArrayList<HashMap>(((HashMap<Object, HashMap>) profiles).values());
        } else {
            pfs = (ArrayList<HashMap>) ((ArrayList<HashMap>) profiles).clone();
        }

        // authAccess is an empty map when the group had none, so the alert message is then null.
        if (pfs.size() < 1) {//no profiles found

            // dismiss the dialog
            if (oauthTask.groups.progressDialog != null) {
                try {
                    oauthTask.groups.progressDialog.dismiss();
                    oauthTask.groups.progressDialog = null;
                } catch (Exception ee) {
                }
            }
            //show error message
            new AlertDialog.Builder(oauthTask.groups).setMessage((CharSequence) authAccess.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(oauthTask.groups.getString(R.string.lp_OK)), null).show();

        } else if (pfs.size() == 1) {

            // store current profileId, personId and password
            String profileStartupId = oauthTask.app.profileId;
            // The previous profile, person and password are kept so that switchToOfflineProfile
            // can restore them if setup fails or the device is offline.
            String personId = oauthTask.app.personId;
            String password = oauthTask.app.password;

            // set the profile id
            HashMap curProfile = pfs.get(0);

            // The new profile takes effect before it is recorded as recent and before its startup
            // data is loaded below.
            oauthTask.app.profileId = (String) curProfile.get("profileId");

            // If profile has been selected then insert it into the DB as the most recently used profile
            RecentProfile recentProfile = new RecentProfile();
            AppHelpers.setProfileAndDate(recentProfile, oauthTask.app.profileId);
            recentProfile.setDesc(oauthTask.app.getProfileDescriptionByProfileID(oauthTask.app.profileId));
            oauthTask.app.getRecentManager().insertRecentProfile(recentProfile);

            oauthTask.groups.beginProfileChange();

            oauthTask.app.hasUsedOAuthProfile = true;
            oauthTask.app.switchLanguagePack();
            oauthTask.app.availableFeeds = null;
            oauthTask.app.availableFeedsLUD = 0l;
            // The person id and password from the OAuth login replace the stored ones for the new
            // profile.
            oauthTask.app.personId = (String) userData.get("personId");
            oauthTask.app.password = (String) userData.get("password");
            oauthTask.app.startupData = oauthTask.app.dh.getStartupData(oauthTask.app.profileId);

            // is the network connected ?
            if (NetworkHelper.isNetworkConnected(oauthTask.groups)) {
                // When online, setup runs in StartupSetupTask; when offline, the previous profile
                // is restored straight away.
                new StartupSetupTask(this, profileStartupId, personId, password).execute();
            } else {
                HomeViewProfileGroups.switchToOfflineProfile(oauthTask.groups, oauthTask.app, profileStartupId, personId, password);
            }

        } else {

            // dismiss the dialog
            if (oauthTask.groups.progressDialog != null) {
                try {
                    oauthTask.groups.progressDialog.dismiss();
                    oauthTask.groups.progressDialog = null;
                } catch (Exception ee) {
                }
            }

            Intent i = new Intent(oauthTask.groups, AvailableProfile.class);
            i.putExtra("profileGroupIndex", oauthTask.app.profileGroups.indexOf(profileGroup));
            i.putExtra("email", (String) userData.get("emailAddress"));
            i.putExtra("firstname", (String) userData.get("firstName"));
            i.putExtra("lastname", (String) userData.get("surname"));
            i.putExtra("password", (String) userData.get("password"));
            i.putExtra("personId", (String) userData.get("personId"));
            // The chooser can reach this screen's OAuthHelper through app.oaHelper.
            oauthTask.app.oaHelper = oauthTask.groups.oAuthHelper;
            oauthTask.groups.startActivity(i);
        }
    }

}
