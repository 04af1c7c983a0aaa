/*
 * Runs on a background thread once OAuth authorisation returns a code. It exchanges the code for
 * login data for the profile group at the helper's profileGroupIndex and saves that data with the
 * group id. It then posts the result to the UI thread as an OAuthResultRunnable.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

class OAuthLoginRunnable implements Runnable {
    final SwitchProfileHelper helper;
    final cmApp app;
    final String code;
    final String serviceAccessId;


    OAuthLoginRunnable(SwitchProfileHelper helper, cmApp app, String code, String serviceAccessId) {
        this.helper = helper;
        this.app = app;
        this.code = code;
        this.serviceAccessId = serviceAccessId;
    }

    @Override
    public void run() {
        HashMap<String, Object> authData = null;
        HashMap pg = (HashMap) app.profileGroups.get(helper.profileGroupIndex);
        HashMap authAccess = null;
        // Without both a code and a service access id, authAccess stays null, so no login data is
        // fetched and null is passed on.
        if (code != null && serviceAccessId != null) {
            if (pg.containsKey("authAccess") && pg.get("authAccess") instanceof HashMap) {
                authAccess = (HashMap) pg.get("authAccess");
            } else {
                // A group without an authAccess map gets an empty one, so the callback type passed
                // below is null.
                authAccess = new HashMap();
            }
        }
        if (authAccess != null && pg != null) {
            authData = helper.oAuthHelper.doOAuthLoginData(helper.activity, code, null, (String) pg.get("groupId"), (String) authAccess.get("oAuthCallbackType"));
        }
        Dbg.v(SwitchProfileHelper.OAUTH_AUTHGROUP_TYPE, "Data received : " + (authData != null));

        helper.oAuthHelper.saveLoginDataAndProfileGroupId(authData, (String) pg.get("groupId"));

        helper.activity.runOnUiThread(new OAuthResultRunnable(this, authData, pg, authAccess));
    }
}
