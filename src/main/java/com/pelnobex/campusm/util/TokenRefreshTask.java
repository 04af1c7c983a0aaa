/*
 * Runs one refresh-token exchange for a service on the worker thread that
 * OAuthHelper.doReauthentication starts. It calls doOAuthTokenRefresh and stores any non-empty
 * access and refresh tokens through cmApp.setToken. Then, on the UI thread, it reports
 * refreshComplete on success. After a null result it starts a fresh authorisation if
 * reauthRequired is set, and otherwise reports REFRESH_TOKEN_ERROR.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;

import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

class TokenRefreshTask implements Runnable {
    final cmApp                              app;
    final OAuthHelper                        helper;
    final boolean                            reauthRequired;
    final Activity                           activity;
    /**
     * Stored refresh-token map from cmApp.getToken; its "token" entry is the value sent to the
     * backend.
     */
    final HashMap                            token;
    final String                             serviceAccessId;
    final HashMap                            serviceDetails;

    TokenRefreshTask(OAuthHelper helper, Activity activity, HashMap token, String serviceAccessId, HashMap serviceDetails, cmApp app, boolean reauthRequired) {
        this.helper          = helper;
        this.activity        = activity;
        this.token           = token;
        this.serviceAccessId = serviceAccessId;
        this.serviceDetails  = serviceDetails;
        this.app             = app;
        this.reauthRequired  = reauthRequired;
    }

    public void run() {
        // The callback type is read from serviceDetails' oAuthCallbackType entry.
        final HashMap r = helper.doOAuthTokenRefresh(activity,
                (String)token.get("token"),
                (String)serviceAccessId,
                (String)serviceDetails.get("oAuthCallbackType"));
        if (r!=null) {
            // Save the access token
            if (r.containsKey("expiresIn")) {
                // Seconds become an absolute time in milliseconds, so "60" read at 5,000 ms gives
                // 65,000.
                r.put("expiryDate", System.currentTimeMillis() + ((Integer.valueOf((String) r.get("expiresIn"))*1000L)));

            }
            if (r.containsKey("accessToken") && !r.get("accessToken").equals("")) {
                app.setToken((String) r.get("accessToken"),
                        serviceAccessId,
                        "accessToken",
                        (String) r.get("tokenType"),
                        (String) serviceDetails.get("oAuthScope"),
                        (Long) r.get("expiryDate"));
            }
            if (r.containsKey("refreshToken") && !r.get("refreshToken").equals("")) {
                app.setToken((String) r.get("refreshToken"),
                        serviceAccessId,
                        "refreshToken",
                        (String) r.get("tokenType"),
                        (String) serviceDetails.get("oAuthScope"),
                        -1L);
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (helper.refreshListener!=null) {
                        helper.refreshListener.refreshComplete(serviceAccessId);
                    }
                }
            });
        } else {
            // There's been an error doing the refresh. Try to re-authenticate
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (reauthRequired) {
                        helper.doAuthorisationWithServiceAccessId(serviceAccessId, activity, app);
                    } else {
                        if (helper.refreshListener!=null) {
                            helper.refreshListener.refreshFailed(serviceAccessId, OAuthHelper.REFRESH_TOKEN_ERROR);
                        }
                    }
                }
            });
        }
    }
}
