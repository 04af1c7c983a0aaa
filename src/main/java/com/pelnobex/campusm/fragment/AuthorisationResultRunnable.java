/*
 * Shows the result of a web app authorisation reply. If returnStatus desc contains "not
 * authorised" in any of three capitalisations, a password prompt is built and stored in
 * passwordPrompt; otherwise desc is shown in an OK dialog.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class AuthorisationResultRunnable implements Runnable {

    final WebApp app;
    final HashMap map;

    AuthorisationResultRunnable(WebApp app2, HashMap map2) {
        app = app2;
        map = map2;
    }

    public void run() {
        String msg = (String) ((HashMap) map.get("returnStatus")).get("desc");
        if (msg.contains("Not authorised") || msg.contains("Not Authorised") || msg.contains("not authorised")) {
            // "CAL" gets the service prompt on the activity; any other code prompts for the web
            // app's serviceAccessId.
            if (app.code.equals("CAL")) {
                app.passwordPrompt = app.app.createPasswordPromptForService("CAL", app.getActivity());
            } else {
                app.passwordPrompt = app.app.createPasswordPromptForServiceWithUserId(app.serviceAccessId, app, null);
            }
        } else {
            new AlertDialog.Builder(app.getActivity()).setMessage(msg).setPositiveButton(DataHelper.getDatabaseString(app.getString(R.string.lp_OK)), null).show();
        }
    }
}
