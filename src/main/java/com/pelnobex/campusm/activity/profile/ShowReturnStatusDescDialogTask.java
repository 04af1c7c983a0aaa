/*
 * Runnable that shows an alert whose message is read two levels down in the map given at
 * construction. The map's returnStatus entry must itself be a HashMap, and its desc entry becomes
 * the text.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowReturnStatusDescDialogTask implements Runnable {
    final SetupUniversityCredentials activity;
    final HashMap values;

    ShowReturnStatusDescDialogTask(SetupUniversityCredentials setupUniversityCredentials, HashMap values) {
        this.activity = setupUniversityCredentials;
        this.values = values;
    }

    @Override
    public void run() {
        // If the returnStatus entry is missing, the inner get is called on null and throws
        // NullPointerException.
        new AlertDialog.Builder(this.activity).setMessage((String) ((HashMap) this.values.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
