/*
 * Runs on the UI thread with the outcome of an OAuth login and picks the next step from how many
 * profiles the group offers. Null login data only closes the spinner, and no profiles shows the
 * group's failure message. One profile switches the app to it and starts AuthSetupTask, or rolls
 * back at once when offline. Several profiles open the profile list with the login details. The
 * helper's progressDialog is shared with SwitchProfileHelper; on the one-profile path it stays
 * open until AuthSetupTask or switchOffline closes it.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;
import android.content.Intent;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.recent.RecentProfile;

import java.util.ArrayList;
import java.util.HashMap;

class OAuthResultRunnable implements Runnable {
    final OAuthLoginRunnable loginRunnable;
    final HashMap loginData;
    final HashMap profileGroup;
    final HashMap authAccess;

    OAuthResultRunnable(OAuthLoginRunnable loginRunnable, HashMap loginData, HashMap profileGroup, HashMap authAccess) {
        this.loginRunnable = loginRunnable;
        this.loginData = loginData;
        this.profileGroup = profileGroup;
        this.authAccess = authAccess;
    }

    @Override
    public void run() {
        // Null login data means the code exchange failed or never ran, and nothing else is shown.
        if (loginData == null) {
            if (loginRunnable.helper.progressDialog != null) {
                // Failures from dismiss are ignored, and the field is cleared only after a dismiss
                // that succeeds.
                try {
                    loginRunnable.helper.progressDialog.dismiss();
                    loginRunnable.helper.progressDialog = null;
                } catch (Exception e) {
                }
            }
        } else {
            Object profiles = profileGroup.get("profiles");
            // The list is copied, so the size checks and the get below all read one list, whatever
            // later happens to the map. The map form wraps the profiles, so its values are used.
            ArrayList profilesCopy = profiles instanceof HashMap ? new ArrayList(((HashMap) profiles).values()) : new ArrayList((ArrayList) profiles);
            if (profilesCopy.size() < 1) {
                if (loginRunnable.helper.progressDialog != null) {
                    try {
                        loginRunnable.helper.progressDialog.dismiss();
                        loginRunnable.helper.progressDialog = null;
                    } catch (Exception e) {
                    }
                }
                // authAccess cannot be null here, because when it is null no login data is fetched
                // and the first branch runs instead.
                new AlertDialog.Builder(loginRunnable.helper.context).setMessage((CharSequence) authAccess.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(loginRunnable.helper.context.getString(R.string.lp_OK)), null).show();
            } else if (profilesCopy.size() == 1) {
                // The current profile, person and password are saved before they are overwritten,
                // so AuthSetupTask or switchOffline can restore them if setup fails or the device
                // is offline.
                String previousProfileId = loginRunnable.app.profileId;
                String previousPersonId = loginRunnable.app.personId;
                String previousPassword = loginRunnable.app.password;
                HashMap profileData = (HashMap) profilesCopy.get(0);
                loginRunnable.app.profileId = (String) profileData.get("profileId");
                RecentProfile recentProfile = new RecentProfile();
                AppHelpers.setProfileAndDate(recentProfile, loginRunnable.app.profileId);
                recentProfile.setDesc(loginRunnable.app.getProfileDescriptionByProfileID(loginRunnable.app.profileId));
                loginRunnable.app.getRecentManager().insertRecentProfile(recentProfile);
                loginRunnable.app.hasUsedOAuthProfile = true;
                loginRunnable.app.switchLanguagePack();
                loginRunnable.app.availableFeeds = null;
                loginRunnable.app.availableFeedsLUD = 0;
                loginRunnable.app.personId = (String) loginData.get("personId");
                loginRunnable.app.password = (String) loginData.get("password");
                // startupData is read for the new profileId, so this must come after profileId is
                // assigned above.
                loginRunnable.app.startupData = loginRunnable.app.dh.getStartupData(loginRunnable.app.profileId);
                SwitchProfileHelper.addChangeProfileHit(loginRunnable.helper);
                // When offline, the switch is undone right away with the saved values.
                if (NetworkHelper.isNetworkConnected(loginRunnable.helper.activity)) {
                    (new AuthSetupTask(this, previousProfileId, previousPersonId, previousPassword)).execute(new Void[0]);
                } else {
                    SwitchProfileHelper.switchOffline(loginRunnable.helper, loginRunnable.app, previousProfileId, previousPersonId, previousPassword);
                }
            } else {
                if (loginRunnable.helper.progressDialog != null) {
                    try {
                        loginRunnable.helper.progressDialog.dismiss();
                        loginRunnable.helper.progressDialog = null;
                    } catch (Exception e) {
                    }
                }
                // The profile list screen receives the group index and the user's login details as
                // extras.
                Intent intent = new Intent(loginRunnable.helper.activity, AvailableProfile.class);
                intent.putExtra("profileGroupIndex", loginRunnable.helper.profileGroupIndex);
                intent.putExtra("email", (String) loginData.get("emailAddress"));
                intent.putExtra("firstname", (String) loginData.get("firstName"));
                intent.putExtra("lastname", (String) loginData.get("surname"));
                intent.putExtra("password", (String) loginData.get("password"));
                intent.putExtra("personId", (String) loginData.get("personId"));
                // The helper's OAuthHelper is stored on the app before the profile list screen
                // starts.
                loginRunnable.app.oaHelper = loginRunnable.helper.oAuthHelper;
                loginRunnable.helper.context.startActivity(intent);
            }
        }
    }
}
