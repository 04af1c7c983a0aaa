/*
 * Runnable that shows the description nested under "returnStatus" in a response map as an alert
 * with one OK button.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowReturnStatusDialog implements Runnable {
    final LoginForgottenPassword activity;
    final HashMap map;

    ShowReturnStatusDialog(LoginForgottenPassword forgottenPassword, HashMap map) {
        this.activity = forgottenPassword;
        this.map = map;
    }

    @Override
    public void run() {
        // Expects "returnStatus" to be a HashMap whose "desc" is a String; otherwise a cast or a
        // null lookup fails.
        new AlertDialog.Builder(this.activity).setMessage((String) ((HashMap) this.map.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
