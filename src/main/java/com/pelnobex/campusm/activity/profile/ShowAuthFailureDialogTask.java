/*
 * Runnable that shows an alert on the credentials activity. Its message is the authFailureMessage
 * entry of the activity's authAccess map. The OK label is resolved through
 * DataHelper.getDatabaseString, and with a null listener the button only closes the dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowAuthFailureDialogTask implements Runnable {
    final SetupUniversityCredentials activity;

    ShowAuthFailureDialogTask(SetupUniversityCredentials setupUniversityCredentials) {
        this.activity = setupUniversityCredentials;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.activity).setMessage((CharSequence) this.activity.authAccess.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
