/*
 * Runnable that shows an alert on the credentials activity. Its message is the faultstring entry
 * of the map given at construction. The OK label comes from DataHelper.getDatabaseString, and with
 * a null listener the button only dismisses the dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowFaultStringDialogTask implements Runnable {
    final SetupUniversityCredentials activity;
    final HashMap values;

    ShowFaultStringDialogTask(SetupUniversityCredentials setupUniversityCredentials, HashMap values) {
        this.activity = setupUniversityCredentials;
        this.values = values;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.activity).setMessage((String) this.values.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
