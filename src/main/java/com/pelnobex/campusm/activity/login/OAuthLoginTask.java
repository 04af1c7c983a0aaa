/*
 * Runs on a background thread started by authComplete. It turns the OAuth code into login data for
 * the group at groups.profileGroupIndex, saves that data under the group id, and hands the result
 * to ProfileLoginRunnable on the UI thread.
 */
package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

class OAuthLoginTask implements Runnable {

    final HomeViewProfileGroups groups;
    final cmApp app;
    final String code, serviceAccess;

    OAuthLoginTask(HomeViewProfileGroups groups, cmApp app, final String code, final String serviceAccess) {
        this.groups = groups;
        this.app = app;
        this.code = code;
        this.serviceAccess = serviceAccess;
    }

    @Override
    public void run() {

        // get the profile data from current groups.
        HashMap profileGroup = (HashMap) app.profileGroups.get(groups.profileGroupIndex);

        // get the oauth data from profile group

        HashMap authData = null;
        // When the code or serviceAccess is null, authData stays null, no login request is made,
        // and the UI step receives null data.
        if (code != null && serviceAccess != null) {
            if (profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap) {
                authData = (HashMap) profileGroup.get("authAccess");
            } else {
                authData = new HashMap();
            }

        }

        HashMap data = null;
        if (authData != null && profileGroup != null) {

            String callbackUri = null;
            // The callback URI is passed as null; the callback type comes from the group's
            // "authAccess" map, or is null when the group has none.
            data = groups.oAuthHelper.doOAuthLoginData(groups, code, callbackUri, (String) profileGroup.get("groupId"), (String) authData.get("oAuthCallbackType"));

        }

        Dbg.v("OAUTH", "Data received : " + (data != null));

        //save local oAuth data
        groups.oAuthHelper.saveLoginDataAndProfileGroupId(data, (String) profileGroup.get("groupId"));

        // pass back to UI. The data may be null
        groups.runOnUiThread(new ProfileLoginRunnable(this, data, profileGroup, authData));

    }

}
