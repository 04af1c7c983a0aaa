/*
 * Runnable that shows the response map's "faultstring" text in an alert whose single button label
 * is the database string for lp_OK.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowFaultDialog implements Runnable {
    final LoginForgottenPassword activity;
    final HashMap map;

    ShowFaultDialog(LoginForgottenPassword forgottenPassword, HashMap map) {
        this.activity = forgottenPassword;
        this.map = map;
    }

    @Override
    public void run() {
        // The value under "faultstring" is cast to String, so any other type throws
        // ClassCastException.
        new AlertDialog.Builder(this.activity).setMessage((String) this.map.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
