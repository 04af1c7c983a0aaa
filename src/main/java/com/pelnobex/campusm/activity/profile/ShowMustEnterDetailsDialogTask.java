/*
 * Runnable that shows an alert on the credentials activity with the must-enter-details text and an
 * OK button. Both strings are resolved through DataHelper.getDatabaseString, and the button has no
 * listener, so it only closes the dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowMustEnterDetailsDialogTask implements Runnable {
    final SetupUniversityCredentials activity;

    ShowMustEnterDetailsDialogTask(SetupUniversityCredentials setupUniversityCredentials) {
        this.activity = setupUniversityCredentials;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.activity).setMessage(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_must_enter_details))).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
